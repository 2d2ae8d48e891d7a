/*
 * Runs one deposit request and reports back through shared state: busy is set during the call, and
 * err holds any failure text. On success the caller is dismissed and the payment URL is opened.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.DepositInitBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

internal suspend fun submitDeposit(ctx: Context, onDismiss: () -> Unit, busy: MutableState<Boolean>, err: MutableState<String?>, amountRial: Long) {
        // err is cleared first, so a retry does not keep showing the previous failure.
        busy.value = true; err.value = null
        when (val r = callApi { ServiceLocator.api.depositInit(DepositInitBody(amountRial)) }) {
            is ApiOutcome.Ok -> {
                android.widget.Toast.makeText(ctx, "در حال انتقال به درگاه پرداخت...", android.widget.Toast.LENGTH_SHORT).show()
                onDismiss()
                // startActivity throws if no activity handles the URL. Here that only shows a
                // toast, and busy is still reset below.
                try {
                    ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(r.data.paymentUrl)))
                } catch (e: Exception) {
                    android.widget.Toast.makeText(ctx, "خطا در باز کردن درگاه پرداخت", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            is ApiOutcome.Err -> err.value = r.message
            is ApiOutcome.Fail -> err.value = "ارتباط با سرور برقرار نشد"
        }
        busy.value = false
}
