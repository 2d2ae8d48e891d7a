/*
 * Serializable payment URL, ref id and transaction; defaults let missing keys decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable data class DepositInitData(
    val paymentUrl: String = "",
    val refId: String? = null,
    val transaction: DepositTxnRef? = null,
)
