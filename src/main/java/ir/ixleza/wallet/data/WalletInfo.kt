/*
 * A serializable wallet record where every field has a default, so decoding accepts missing keys.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletInfo(
    val balance: String = "0",
    val currency: String = "IRR",
    val type: String = "USER",
    val cardNumber: String? = null,
    val isVanityCard: Boolean = false
)
