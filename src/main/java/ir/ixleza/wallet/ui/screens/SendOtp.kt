/*
 * Runs one OTP send request and writes its progress, result and error into states the calling
 * screen owns, so that screen recomposes from them.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PhoneBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

/**
 * Asks the server to text a login code to [normPhone]. On success starts the resend [cooldown]
 * and puts the code a development server hands back in [devOtpBox]; otherwise sets [error].
 */
suspend fun sendOtp(
    normPhone: String,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    devOtpBox: MutableState<String?>,
    cooldown: MutableState<Int>,
) {
    sending.value = true
    error.value = null
    when (val r = callApi { ServiceLocator.api.otpSend(PhoneBody(normPhone)) }) {
        is ApiOutcome.Ok -> {
            cooldown.value = r.data.cooldown
            devOtpBox.value = r.data.devOtp
        }
        is ApiOutcome.Err -> error.value = r.message
        is ApiOutcome.Fail -> error.value = NET_ERROR
    }
    // Runs after whichever of the three branches ran, so the busy flag returns to false once the
    // request settles.
    sending.value = false
}
