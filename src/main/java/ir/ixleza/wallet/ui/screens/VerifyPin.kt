package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServiceLocator

/** Verifies the PIN for the given phone with the given code. */
suspend fun verifyPin(phone: String, p: String, code: String): ApiResponse<LoginData> {
    // The third body field is always null here, and any exception from pinVerify reaches the
    // caller unchanged.
    return ServiceLocator.api.pinVerify(PinVerifyBody(phone, p, null, code))
}
