package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

// A merchant at which a wallet is accepted. Field names match the JSON keys.
@Serializable
data class AcceptedMerchant(
    val id: String? = null,
    val storeName: String? = null,
    val merchantCode: String? = null,
    val storeAddress: String? = null,
    val storePhone: String? = null,
    val categoryName: String? = null,
)
