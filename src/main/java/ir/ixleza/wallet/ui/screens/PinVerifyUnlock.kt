/*
 * Runs the same pinVerify request as pinVerifyForDeviceGate and returns the server's
 * ApiResponse<LoginData> untouched.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun pinVerifyUnlock(
    phone: String,
    p: String,
): ApiResponse<LoginData> =
    ServiceLocator.api.pinVerify(
        PinVerifyBody(
            phone,
            p,
            true,
        ),
    )
