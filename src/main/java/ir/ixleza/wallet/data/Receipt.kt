package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * All fields are nullable and optional; missing fields decode to null.
 */
@Serializable
data class Receipt(
    val reference: String? = null,
    val sig: String? = null,
    val amountRial: String? = null,
    val completedAt: String? = null,
    val rail: String? = null,
    val payerName: String? = null,
    val payerCode: String? = null,
    val payeeName: String? = null,
    val payeeCode: String? = null,
    val description: String? = null,
    val geo: ReceiptGeo? = null
)
