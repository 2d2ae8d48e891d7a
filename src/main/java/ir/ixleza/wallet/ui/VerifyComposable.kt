/*
 * Reads the ref and sig arguments and shows VerifyScreen with a back action that pops one entry.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.VerifyScreen

internal class VerifyComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val ref = entry.arguments?.getString("ref").orEmpty()
        // Both a missing sig and the empty value sent when no signature existed reach VerifyScreen
        // as an empty string.
        val sig = entry.arguments?.getString("sig").orEmpty()
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        VerifyScreen(ref = ref, sigB64 = sig, onBack = onBack)
    }
}
