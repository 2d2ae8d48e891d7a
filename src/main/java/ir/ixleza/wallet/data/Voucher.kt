package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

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
    val gift_message: String? = null,
    /** "me" for a voucher this user sent, "other" for one sent to them. */
    val sent_by: String? = null,
    val is_carrier: Boolean = false,
    /** The carrier's JSON text, e.g. {"firstName": …}. */
    val carrier_info: String? = null,
) {
    /** The list reads the expiry and the value (rial) under these names. */
    @Transient val expiry_date: String? = expiresAt
    @Transient val amount: String = value
}
