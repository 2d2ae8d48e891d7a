/*
 * Runs the birth-date step of identity verification. It sets loading, clears the error, calls
 * verifyIdentity through callApi, and maps the resulting ApiOutcome onto the caller's state
 * holders, toasts and callbacks. Every branch resets loading before acting.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.IdentityNames
import ir.ixleza.wallet.data.callApi

internal suspend fun submitBirthDate(
    phone: String,
    bd: String,
    tempToken: String,
    onVerified: (String, IdentityNames?, String) -> Unit,
    ctx: Context,
    onRestart: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loading.value = true
    error.value = null
    when (val r = callApi { verifyIdentity(phone, bd, tempToken) }) {
        is ApiOutcome.Ok -> {
            loading.value = false
            val d = r.data
            // Joins whichever of the first and last names are present, so only a first name "A"
            // gives "A". If both are absent or blank, the server message is shown instead.
            val display = listOfNotNull(d.identity?.firstName, d.identity?.lastName)
                .joinToString(" ").trim().ifBlank { d.message }
            onVerified(d.tempToken, d.identity, display)
        }
        is ApiOutcome.Err -> {
            loading.value = false
            when {
                // Both 401 and 403 toast and restart the flow: 401 with a fixed session-expired
                // text, and 403 with the server message. Other codes stay on screen through error.
                r.code.startsWith("HTTP_401") -> {
                    Toast.makeText(ctx, "نشست منقضی شده — از ابتدا شروع کنید", Toast.LENGTH_LONG).show()
                    onRestart()
                }
                r.code.startsWith("HTTP_403") -> {
                    Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
                    onRestart()
                }
                else -> {
                    error.value = r.message
                }
            }
        }
        is ApiOutcome.Fail -> {
            loading.value = false
            error.value = NET_ERROR
        }
    }
}
