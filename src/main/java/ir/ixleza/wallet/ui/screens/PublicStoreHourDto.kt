/*
 * Decodes one store-hours entry; fields missing from the input fall back to their defaults, with
 * isClosed false.
 */
package ir.ixleza.wallet.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class PublicStoreHourDto(
    val isClosed: Boolean = false,
    val openTime: String = "",
    val closeTime: String = "",
)
