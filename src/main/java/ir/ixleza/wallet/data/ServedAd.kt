package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * A single served ad slot.
 */
@Serializable
data class ServedAd(
    val id: String = "",
    val source: String? = null,
    val title: String = "",
    val subtitle: String? = null,
    val cta: String? = null,
    val action: String? = null,
    val href: String? = null,
    val gradientKey: String? = null,
    val merchant: AdMerchant? = null,
)
