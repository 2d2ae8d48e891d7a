/*
 * Reads the destination and amount route arguments and passes them to PayScreen, along with
 * callbacks for scanning, confirming and cancelling.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.PayScreen

internal class PayComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val destination = entry.arguments?.getString("destination").orEmpty()
        // A missing amount becomes "0". A non-numeric value such as "12a" fails toLongOrNull and
        // also becomes 0L, so PayScreen always gets a Long.
        val amount = (entry.arguments?.getString("amount") ?: "0").toLongOrNull() ?: 0L
        val onScan = remember(nav) { { nav.navigate("scan") } }
        val onConfirmed = remember(nav) {
            {
                // popUpTo("home") is not inclusive, so home stays and everything above it is
                // removed before receipt is pushed. Back from the receipt then lands on home.
                nav.navigate("receipt") { popUpTo("home") }
            }
        }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PayScreen(
            initialDestination = destination,
            initialAmount = amount,
            onScan = onScan,
            onDone = onConfirmed,
            onCancel = onBack,
        )
    }
}
