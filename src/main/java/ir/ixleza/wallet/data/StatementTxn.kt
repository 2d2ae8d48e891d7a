/*
 * Holds one statement transaction for kotlinx.serialization; every field has a default, so keys
 * absent from the input still decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Amounts stay strings, so nothing is parsed or rounded here; a missing type or status decodes as
 * PAYMENT or COMPLETED.
 */
@Serializable
data class StatementTxn(
    val reference: String = "",
    val type: String = "PAYMENT",
    val status: String = "COMPLETED",
    val amount: String = "0",
    val feeAmount: String? = null,
    val totalAmount: String? = null,
    val description: String? = null,
    val createdAt: String = "",
    val completedAt: String? = null,
    val merchant: TxnMerchant? = null,
    val user: StatementUser? = null,
    val fromCard: String? = null,
    val toCard: String? = null,
    val counterpartyCard: String? = null,
    val direction: Int? = null,
)
