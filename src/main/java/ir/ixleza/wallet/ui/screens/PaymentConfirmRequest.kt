/*
 * Builds a payment confirmation body from the destination, amount, description and optional
 * location, then sends it through the shared API client's paymentConfirm call.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ConfirmBody
import ir.ixleza.wallet.data.GeoBody
import ir.ixleza.wallet.data.PaymentConfirmData
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun paymentConfirmRequest(idemKey: String, destination: String, amount: Long, geo: GeoBody?, description: MutableState<String>): ApiResponse<PaymentConfirmData> {
    val api = ServiceLocator.api
    // The amount is multiplied by ten before sending, so 1500 goes out as 15000.
    val scaledAmount = (amount * 10)
    // The description state is read once, when the call is made.
    val text = description.value
    // A blank description is sent as null
    val descriptionOrNull = if (text.isBlank()) null else text
    val body = ConfirmBody(destination, scaledAmount, descriptionOrNull, geo)
    // The idempotency key is passed alongside the body, not inside it.
    return api.paymentConfirm(idemKey, body)
}
