/*
 * Shows ReceiptScreen with a back action that returns to home instead of to the previous entry.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.ReceiptScreen

internal class ReceiptComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) {
            {
                // With inclusive false, every entry above home is popped but home itself stays.
                nav.popBackStack("home", false)
            }
        }
        ReceiptScreen(onBack)
    }
}
