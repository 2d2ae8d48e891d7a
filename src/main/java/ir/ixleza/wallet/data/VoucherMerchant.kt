/*
 * Merchant record whose three fields are nullable and default to null when absent.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherMerchant(
    val id: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null
)
