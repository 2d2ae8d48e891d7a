package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinSetBody
import ir.ixleza.wallet.data.ServiceLocator

/** Sets the PIN using the given temporary token; the PIN is sent twice. */
suspend fun setPin(phone: String, p: String, tempToken: String): ApiResponse<LoginData> {
    // p fills both PIN fields, so they always match; comparing two separate entries must happen
    // before calling.
    return ServiceLocator.api.pinSet(PinSetBody(phone, p, p, tempToken))
}
