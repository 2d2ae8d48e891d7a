/*
 * Describes one transaction record as kotlinx.serialization data, with every property defaulted so
 * input lacking any key still decodes.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Amounts and timestamps stay strings, leaving parsing to callers; an absent amount decodes as
 * "0", type as PAYMENT and status as COMPLETED.
 */
@Serializable
data class Txn(
    val id: String = "",
    val reference: String? = null,
    val type: String = "PAYMENT",
    val status: String = "COMPLETED",
    val amount: String = "0",
    val feeAmount: String? = null,
    val totalAmount: String? = null,
    val description: String? = null,
    val note: String? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val balanceAfter: String? = null,
    val entryDirection: String? = null,
    val payerCode: String? = null,
    val payeeCode: String? = null,
    val merchant: TxnMerchant? = null,
)
