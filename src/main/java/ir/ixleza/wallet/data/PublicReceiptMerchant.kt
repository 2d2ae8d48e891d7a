package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The merchant named on a publicly verified receipt.
 */
@Serializable
data class PublicReceiptMerchant(
    val storeName: String? = null,
    val code: String? = null,
    val verified: Boolean = false,
)
