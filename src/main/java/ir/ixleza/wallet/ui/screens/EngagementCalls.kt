/*
 * Suspend helpers shared by the engagement section. One claims an achievement and another reloads
 * vouchers and achievements; both go through callApi and map each ApiOutcome branch to a message
 * or to a state write. Ok, Err and Fail are each handled, and Fail gets a fixed no-connection
 * text. Results land in MutableState holders owned by the caller. toastOnMainThread lets an answer
 * that arrives on any thread still raise a toast.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.Achievement
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ClaimBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.data.callApi

/** `POST achievements/claim` for [a]; the server's message (or the failure) goes to [onMessage]. */
internal suspend fun claimAchievement(a: Achievement, onMessage: (String) -> Unit) {
    // Ok uses the server's message or a default success text; Err passes the server's message
    // through unchanged.
    when (val r = callApi { ServiceLocator.api.achievementClaim(ClaimBody(couponId = a.id)) }) {
        is ApiOutcome.Ok -> onMessage(r.data.message ?: "جایزه دریافت شد")
        is ApiOutcome.Err -> onMessage(r.message)
        is ApiOutcome.Fail -> onMessage("ارتباط با سرور برقرار نشد")
    }
}

/** A toast made on the main thread, whichever thread the call's answer came back on. */
internal fun toastOnMainThread(ctx: Context, msg: String) {
    // Posting to the main looper's handler puts the Toast on the UI thread.
    Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
}

/** Reloads `GET vouchers` and `GET achievements`; a failed vouchers call keeps the old list. */
internal suspend fun reloadEngagement(
    vouchers: MutableState<List<Voucher>>,
    vouchersError: MutableState<String?>,
    vouchersLoading: MutableState<Boolean>,
    achievements: MutableState<List<Achievement>>,
) {
    // Loading is set before the call and cleared after it whatever the outcome. The error is
    // cleared only on success.
    vouchersLoading.value = true
    when (val v = callApi { ServiceLocator.api.vouchers() }) {
        is ApiOutcome.Ok -> { vouchers.value = v.data.vouchers; vouchersError.value = null }
        is ApiOutcome.Err -> vouchersError.value = v.message
        is ApiOutcome.Fail -> vouchersError.value = "ارتباط با سرور برقرار نشد"
    }
    vouchersLoading.value = false
    // Achievements load after the loading flag drops, so the spinner covers vouchers only. A
    // failed achievements call leaves the old list with no error shown.
    val a = callApi { ServiceLocator.api.achievements() }
    if (a is ApiOutcome.Ok) achievements.value = a.data.achievements
}
