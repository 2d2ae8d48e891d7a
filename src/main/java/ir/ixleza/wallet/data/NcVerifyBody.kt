/*
 * Serializable payload pairing a phone and national code with a temporary token.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NcVerifyBody(
    val phone: String,
    val nationalCode: String,
    val tempToken: String,
)
