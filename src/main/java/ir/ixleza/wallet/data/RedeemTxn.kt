/*
 * Serializable transaction record whose fields are all nullable strings defaulting to null, so
 * absent keys still decode, and amount included.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemTxn(
    val id: String? = null,
    val reference: String? = null,
    val status: String? = null,
    val amount: String? = null,
    val voucherCode: String? = null,
)
