/*
 * Forwards every argument to sendOtp in the same order and returns its result.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.runtime.MutableState

suspend fun sendOtpFromStep(
    normPhone: String,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    devOtpBox: MutableState<String?>,
    cooldown: MutableState<Int>,
) = sendOtp(normPhone, sending, error, devOtpBox, cooldown)
