/*
 * Shows TxnDetailScreen for the ref argument, with back, home and verify actions. The verify route
 * is built the same way as in SupportComposable.
 */
package ir.ixleza.wallet.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.TxnDetailScreen

internal class TxnDetailComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing ref argument becomes an empty string, never null.
        val ref = entry.arguments?.getString("ref").orEmpty()
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onHome: () -> Unit = remember(nav) {
            {
                // Keeps home on the stack and drops everything above it.
                nav.popBackStack("home", false)
            }
        }
        val onVerify = remember(nav) {
            { r: String, s: String? ->
                nav.navigate("verify?ref=${Uri.encode(r)}&sig=${Uri.encode(s.orEmpty())}")
            }
        }
        TxnDetailScreen(
            transactionId = ref,
            onBack = onBack,
            onHome = onHome,
            onVerify = onVerify,
        )
    }
}
