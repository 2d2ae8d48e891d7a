/*
 * Shows ScanScreen and routes its results: a blank code just pops scan, any other code pops scan
 * and then calls openPay, and manual entry navigates to manual-code.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.ScanScreen

internal class ScanComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onCode: (String) -> Unit = remember(nav) {
            { code: String ->
                if (code.isBlank()) nav.popBackStack()
                else {
                    // replace scan with pay
                    nav.popBackStack()
                    // Because scan was popped first, it is not left below whatever openPay shows,
                    // so back skips this scan entry.
                    openPay(nav, code)
                }
            }
        }
        val onManual = remember(nav) { { nav.navigate("manual-code") } }
        ScanScreen(onCodeScanned = onCode, onManualEntry = onManual)
    }
}
