/*
 * Closed set of singleton states naming which top-level phase the app's UI is in.
 */
package ir.ixleza.wallet.ui

sealed class AppPhase {
    data object Boot : AppPhase()
    data object Login : AppPhase()
    data object Locked : AppPhase()
    data object Main : AppPhase()
}
