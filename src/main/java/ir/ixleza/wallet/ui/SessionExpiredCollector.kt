/*
 * Turns each session-expiry signal into a toast, a stop of the wallet status service and a switch
 * of the app phase to Login, all on the main thread.
 */
package ir.ixleza.wallet.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.WalletStatusService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** On each session expiry: tells the user, stops the status service and returns to Login. */
internal class SessionExpiredCollector(
    private val ctx: Context,
    private val phase: MutableState<AppPhase>,
) : FlowCollector<Unit> {
    // The expiry is emitted on a network thread, so the work moves to the main thread.
    override suspend fun emit(value: Unit) = withContext(Dispatchers.Main) {
        Toast.makeText(ctx, "نشست شما به پایان رسید؛ دوباره وارد شوید", Toast.LENGTH_LONG).show()
        WalletStatusService.stop(ctx)
        // The phase is set last, so the UI goes to Login only after the service has been told to
        // stop.
        phase.value = AppPhase.Login
    }
}
