/*
 * Serializable request body holding a phone, a PIN, its confirmation and a temporary token.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class PinSetBody(
    val phone: String,
    val pin: String,
    val confirm: String,
    val tempToken: String,
)
