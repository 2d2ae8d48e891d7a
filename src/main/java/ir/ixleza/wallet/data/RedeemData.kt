package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** Payload → { transaction }. */
@Serializable
data class RedeemData(
    val transaction: RedeemTxn? = null,
)
