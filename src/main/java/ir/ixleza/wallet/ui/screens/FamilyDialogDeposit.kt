/*
 * Sends a family top-up request for the given toman amount, trimmed phone and optional note, and
 * holds busy true while the call runs. On success it dismisses the dialog and opens the returned
 * payment URL with an ACTION_VIEW intent. Server errors and connection failures go into err
 * instead.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.FamilyTopupBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

suspend fun familyDialogDeposit(
    ctx: Context, onDismiss: () -> Unit, busy: MutableState<Boolean>, toman: Long,
    phone: MutableState<String>, note: MutableState<String>, err: MutableState<String?>
) {
    busy.value = true
    // A blank note is sent as null rather than as an empty string.
    when (val r = callApi { ServiceLocator.api.familyTopup(FamilyTopupBody(amountToman = toman, phone = phone.value.trim(), note = note.value.ifBlank { null })) }) {
        is ApiOutcome.Ok -> { Toast.makeText(ctx, "در حال انتقال به درگاه پرداخت...", Toast.LENGTH_SHORT).show(); onDismiss(); try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.data.paymentUrl))) } catch (_: Exception) { Toast.makeText(ctx, "خطا در باز کردن درگاه پرداخت", Toast.LENGTH_SHORT).show() } }
        is ApiOutcome.Err -> err.value = r.message
        is ApiOutcome.Fail -> err.value = "ارتباط با سرور برقرار نشد"
    }
    busy.value = false
}
