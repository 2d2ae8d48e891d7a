/*
 * Shows SupportScreen with a verify callback and the pending ticket id, which is held in a
 * MutableState passed in from outside. Clearing it sets the shared value to null.
 */
package ir.ixleza.wallet.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.SupportScreen

internal class SupportComposable(
    private val nav: NavHostController,
    private val pendTicketId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onVerify = remember(nav) {
            { ref: String, sig: String? ->
                nav.navigate("verify?ref=${Uri.encode(ref)}&sig=${Uri.encode(sig.orEmpty())}")
            }
        }
        SupportScreen(
            onVerifyReceipt = onVerify,
            pendTicketId = pendTicketId.value,
            onClearPend = remember { { pendTicketId.value = null } },
        )
    }
}
