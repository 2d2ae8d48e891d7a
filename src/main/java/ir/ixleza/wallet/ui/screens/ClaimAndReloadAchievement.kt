/*
 * Sets claimingId to the achievement's id, claims it while sending any reported message to a
 * main-thread toast, reloads vouchers and achievements, then clears claimingId.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.Achievement
import ir.ixleza.wallet.data.Voucher

internal suspend fun claimAndReloadAchievement(achievement: Achievement, claimingId: MutableState<String?>, ctx: Context, vouchers: MutableState<List<Voucher>>, vouchersError: MutableState<String?>, vouchersLoading: MutableState<Boolean>, achievements: MutableState<List<Achievement>>) {
    claimingId.value = achievement.id
    claimAchievement(achievement) { msg -> toastOnMainThread(ctx, msg) }
    reloadEngagement(vouchers, vouchersError, vouchersLoading, achievements)
    // Reset only after the reload returns.
    claimingId.value = null
}
