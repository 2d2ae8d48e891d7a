package ir.ixleza.wallet.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// Collects session expiry events until the coroutine is cancelled; never returns normally.
internal suspend fun collectSessionExpiry(ctx: Context, phase: MutableState<AppPhase>) {
    // A single collector instance receives every expiry event emitted here.
    ir.ixleza.wallet.data.Session.expired.collect(SessionExpiredCollector(ctx, phase))
}
