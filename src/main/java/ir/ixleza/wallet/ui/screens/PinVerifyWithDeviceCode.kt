/*
 * Sends phone, p and a code to pinVerify and returns the server's ApiResponse<LoginData> directly.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun pinVerifyWithDeviceCode(
    phone: String,
    p: String,
    code: String,
): ApiResponse<LoginData> =
    ServiceLocator.api.pinVerify(
        PinVerifyBody(
            phone,
            p,
            null,
            code,
        ),
    )
