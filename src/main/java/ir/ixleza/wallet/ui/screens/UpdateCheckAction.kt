/*
 * Runs an update check: sets a busy flag, fetches the latest release, clears the flag, then
 * reports failure, offers a newer release through manualUpdateGate, or confirms the app is
 * current.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.AppUpdate
import ir.ixleza.wallet.ui.manualUpdateGate
import kotlinx.coroutines.CoroutineScope

/** The button's click action: fetch the latest release and report / apply. */
internal class UpdateCheckAction(
    private val ctx: Context,
    private val updateChecking: MutableState<Boolean>,
    private val appCode: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updateChecking.value = true
        val info = AppUpdate.fetchLatestRelease(ctx)
        updateChecking.value = false
        when {
            info == null -> Toast.makeText(ctx, "بررسی به‌روزرسانی ناموفق بود — اینترنت خود را چک کنید", Toast.LENGTH_SHORT).show()
            // Only a strictly higher release code opens the gate: installed 41 against release 42
            // does, while 42 against 42 falls through to the up-to-date toast.
            appCode.value < info.versionCode -> manualUpdateGate.value = info
            else -> Toast.makeText(ctx, "شما آخرین نسخهٔ کارنیلا را دارید ✓", Toast.LENGTH_SHORT).show()
        }
    }
}
