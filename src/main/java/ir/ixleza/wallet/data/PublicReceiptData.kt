/*
 * Holds a receipt's validity flag, message, amounts, party codes and merchant as one
 * kotlinx-serializable value.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key, giving valid false and
 * null elsewhere.
 */
@Serializable
data class PublicReceiptData(
    val valid: Boolean = false,
    val message: String? = null,
    val signed: Boolean? = null,
    val reference: String? = null,
    val amount: String? = null,
    val type: String? = null,
    val date: String? = null,
    val amountWordsFa: String? = null,
    val payerCode: String? = null,
    val payeeCode: String? = null,
    val merchant: PublicReceiptMerchant? = null,
)
