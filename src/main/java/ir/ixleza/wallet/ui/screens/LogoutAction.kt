package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.Fcm
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.WalletStatusService
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.CoroutineScope

/** Deregister FCM, server-side logout, clear session, stop the status service, notify the caller. */
internal class LogoutAction(
    private val ctx: Context,
    private val onLoggedOut: () -> Unit,
    private val loggingOut: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loggingOut.value = true
        Fcm.deleteDevice()   // unregister this device
        // This is skipped when no refresh token is stored. The result is not checked, and the
        // token is read before Session.clear runs.
        Session.currentRefresh()?.let { callApi(LogoutCall(it)) }   // burn the server refresh token
        Session.clear()
        WalletStatusService.stop(ctx)
        // The caller is notified last, after the session is cleared and the service is stopped.
        onLoggedOut()
    }
}
