/*
 * Passes phone and p to ServiceLocator.api.pinVerify and returns the resulting
 * ApiResponse<LoginData> as is, with no error handling.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServiceLocator

/**
 * Only two arguments are given, so the remaining PinVerifyBody fields take their declared
 * defaults.
 */
internal suspend fun pinVerifyForDeviceGate(
    phone: String,
    p: String,
): ApiResponse<LoginData> =
    ServiceLocator.api.pinVerify(
        PinVerifyBody(phone, p),
    )
