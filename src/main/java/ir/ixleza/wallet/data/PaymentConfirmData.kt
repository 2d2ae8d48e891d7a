/*
 * Serializable holder for an optional transaction, receipt and replayed flag.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let any missing key decode without error.
 */
@Serializable
data class PaymentConfirmData(
    val transaction: ConfirmTxn? = null,
    val receipt: Receipt? = null,
    val replayed: Boolean? = null,
)
