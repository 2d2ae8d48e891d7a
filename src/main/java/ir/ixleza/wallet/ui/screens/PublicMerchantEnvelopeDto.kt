/*
 * Decodes the public merchant envelope; absent fields default to false or null, so check success
 * before using data.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiError
import kotlinx.serialization.Serializable

@Serializable
internal data class PublicMerchantEnvelopeDto(
    val success: Boolean = false,
    val data: PublicMerchantDto? = null,
    val error: ApiError? = null,
)
