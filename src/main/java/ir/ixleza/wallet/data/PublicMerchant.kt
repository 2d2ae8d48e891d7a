package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * پروفایل عمومی فروشگاه.
 */
@Serializable
data class PublicMerchant(
    val name: String = "",
    val category: String? = null,
    val verified: Boolean = false,
    /** کد فروشگاه. */
    val code: String? = null,
    /** تاریخ عضویت فروشگاه. */
    val dateJoined: String? = null,
    /** مکان فروشگاه. */
    val address: String? = null,
    /** شماره تماس فروشگاه. */
    val phone: String? = null,
    /**
     * زمان کار (ردیف‌های متنی).
     */
    val storeHours: List<String?> = emptyList(),
)
