package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Voucher redeem request body. `amount` is an optional string, so digits can
 * be passed untouched.
 */
@Serializable
data class RedeemBody(
    val voucherCode: String,
    val merchantCode: String,
    val amount: String? = null,
)
