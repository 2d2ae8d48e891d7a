/*
 * Pairs a card number with a formatted form, both serializable with kotlinx.serialization.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class VanityCardData(
    val cardNumber: String = "",
    val formatted: String = ""
)
