/*
 * Models a merchant's public profile for kotlinx.serialization, where the store hours list and any
 * entry in it may be null.
 */
package ir.ixleza.wallet.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a field missing from the input still decodes.
 */
@Serializable
internal data class PublicMerchantDto(
    val name: String = "",
    val category: String? = null,
    val verified: Boolean = false,
    val code: String? = null,
    val dateJoined: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val storeHours: List<PublicStoreHourDto?>? = null
)
