/*
 * Sends the entered code, phone and temporary token to the KYC ncVerify call, setting loading and
 * clearing the old error first. On success, loading is cleared and the reply's temp token goes to
 * onVerified. Errors whose code starts with HTTP_401 or HTTP_403 show a toast and call onRestart.
 * Any other error shows its message in error, and a failure that is not an error reply shows
 * NET_ERROR.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.NcVerifyBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

suspend fun verifyNc(
    phone: String,
    tempToken: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ncInput: MutableState<String>,
    onVerified: (String) -> Unit,
    onRestart: () -> Unit,
    ctx: Context,
) {
    loading.value = true
    error.value = null
    when (val r = callApi { ServiceLocator.kycApi.ncVerify(NcVerifyBody(phone, ncInput.value, tempToken)) }) {
        is ApiOutcome.Ok -> {
            loading.value = false
            onVerified(r.data.tempToken)
        }
        is ApiOutcome.Err -> {
            loading.value = false
            // Codes are matched by prefix, so a longer code that starts with HTTP_401 still counts
            // as 401.
            if (r.code.startsWith("HTTP_401")) {
                Toast.makeText(ctx, "نشست منقضی شده — از ابتدا شروع کنید", Toast.LENGTH_LONG).show()
                onRestart()
            } else if (r.code.startsWith("HTTP_403")) {
                Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
                onRestart()
            } else {
                error.value = r.message
                // Clear the field so the user re-enters a fresh code, unless the gateway failed.
                if (!r.code.startsWith("HTTP_502")) ncInput.value = ""
            }
        }
        is ApiOutcome.Fail -> {
            loading.value = false
            error.value = NET_ERROR
        }
    }
}
