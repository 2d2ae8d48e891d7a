package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * One page of the transaction list; pages start at 1.
 */
@Serializable
data class TxnListData(
    val transactions: List<Txn> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Int = 0,
)
