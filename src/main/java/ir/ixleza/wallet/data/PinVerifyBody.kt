/*
 * Serializable body with a phone and PIN; the unlock flag and device code are optional and default
 * to null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class PinVerifyBody(
    val phone: String,
    val pin: String,
    val unlock: Boolean? = null,
    val deviceCode: String? = null,
)
