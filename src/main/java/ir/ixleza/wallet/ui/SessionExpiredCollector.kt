package ir.ixleza.wallet.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.WalletStatusService
import kotlinx.coroutines.flow.FlowCollector

/** On each session expiry: tells the user, stops the status service and returns to Login. */
internal class SessionExpiredCollector(
    private val ctx: Context,
    private val phase: MutableState<AppPhase>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Toast.makeText(ctx, "نشست شما به پایان رسید؛ دوباره وارد شوید", Toast.LENGTH_LONG).show()
        WalletStatusService.stop(ctx)
        phase.value = AppPhase.Login
    }
}
