/*
 * Serializable merchant record: id is never null, while the other three fields may be.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class MerchantRef(
    val id: String = "",
    val status: String? = null,
    val merchantCode: String? = null,
    val storeName: String? = null,
)
