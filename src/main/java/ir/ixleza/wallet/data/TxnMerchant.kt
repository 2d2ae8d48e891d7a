package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The merchant side of a transaction.
 */
@Serializable
data class TxnMerchant(val storeName: String? = null, val merchantCode: String? = null)
