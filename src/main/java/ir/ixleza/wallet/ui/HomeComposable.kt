/*
 * Renders the Home destination: a confirm-before-exit flow on back, an optional announcement
 * banner at the top, and HomeScreen filling the remaining height. The state lives in MutableState
 * holders that the caller passes in, and invoke reads banner and walletPulse during composition,
 * so changes to them recompose this body.
 */
package ir.ixleza.wallet.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.data.NotificationItem
import ir.ixleza.wallet.data.WalletStatusService
import ir.ixleza.wallet.ui.components.HomeAnnouncementBanner
import ir.ixleza.wallet.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The full-height column body: back-to-exit dialog, home announcement banner and HomeScreen
 *  in the weight(1f) block below it. */
internal class HomeComposable(
    private val ctx: Context,
    private val mainHandler: Handler,
    private val banner: MutableState<NotificationItem?>,
    private val coroutineScope: CoroutineScope,
    private val overlayShow: MutableState<NotificationItem?>,
    private val nav: NavHostController,
    private val walletPulse: MutableState<Int>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keeps the dialog flag across recompositions, and it starts false again whenever
        // this entry re-enters composition.
        var showExitConfirm by remember { mutableStateOf(false) }
        // Back on Home asks for confirmation before leaving the app.
        BackHandler { showExitConfirm = true }
        if (showExitConfirm) {
            ExitAppDialog(onDismiss = { showExitConfirm = false }) {
                showExitConfirm = false
                WalletStatusService.exitApp(ctx)
                (ctx as? Activity)?.finishAffinity()
                // The cast skips finishAffinity when ctx is not an Activity, and System.exit runs
                // 250 ms later on mainHandler.
                mainHandler.postDelayed({ System.exit(0) }, 250)
            }
        }
        // Announcement banner sits at the TOP of Home.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Capturing the item in b gives the banner's lambdas a fixed announcement even if
            // banner.value is replaced before they run.
            val b = banner.value
            // A null banner shows nothing and a null cleanBody shows as empty text, while
            // dismissing calls markAnnouncementRead for b and then launches refreshBanner.
            if (b != null) HomeAnnouncementBanner(
                title = b.title, body = b.cleanBody ?: "", imageUrl = b.image,
                onOpen = { overlayShow.value = b },
                onDismiss = { markAnnouncementRead(coroutineScope, b); coroutineScope.launch { refreshBanner(banner) } },
            )
            // weight(1f) gives HomeScreen all the height the banner leaves, so a shown banner
            // pushes it down.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // A blank destination opens "scan" instead of the pay flow. Refs are Uri-encoded
                // so characters like / or & can't break the route, and a null sig becomes an empty
                // query value.
                HomeScreen(onPay = { dest, amt -> if (dest.isBlank()) nav.navigate("scan") else openPay(nav, dest, amt) },
                    onAllTransactions = { go(nav, "transactions") },
                    onTransaction = { ref -> nav.navigate("txn/${Uri.encode(ref)}") },
                    onVerifyKyc = { ref, sig -> nav.navigate("verify?ref=${Uri.encode(ref)}&sig=${Uri.encode(sig.orEmpty())}") },
                    onSupport = { go(nav, "support") },
                    walletPulse = walletPulse.value)
            }
        }
    }
}
