/*
 * Serializable holder name plus optional card, phone, store and merchant fields; absent keys
 * decode to defaults.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class StatementAccount(
    val holderName: String = "",
    val cardNumber: String? = null,
    val phone: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null
)
