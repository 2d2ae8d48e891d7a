/*
 * Serializable merchant record whose fields all default to null, so absent keys decode as null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class AdMerchant(
    val code: String? = null,
    val storeName: String? = null,
    val categoryTitle: String? = null,
)
