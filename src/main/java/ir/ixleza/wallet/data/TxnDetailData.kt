package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * One transaction and, when it has one, its signed receipt.
 */
@Serializable
data class TxnDetailData(val transaction: Txn? = null, val receipt: Receipt? = null)
