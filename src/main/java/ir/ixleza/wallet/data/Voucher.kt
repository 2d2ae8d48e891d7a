package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys: an absent status reads as ACTIVE
 * and an absent value as "0".
 */
@Serializable
data class Voucher(
    val id: String = "",
    val code: String = "",
    val value: String = "0",
    val status: String = "ACTIVE",
    val usedAt: String? = null,
    val usedInTransactionId: String? = null,
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val merchant: VoucherMerchant? = null,
    val owner: VoucherMerchant? = null,
    val title: String? = null,
    val kind: String? = null,
    val categoryName: String? = null,
    /** Merchants this voucher can be spent at. */
    val acceptedMerchants: List<AcceptedMerchant> = emptyList(),
    /** Where the voucher was redeemed. */
    val usedMerchant: VoucherMerchant? = null,
)
