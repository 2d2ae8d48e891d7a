/*
 * Serializable merchant details, with a default for every field so that any of them may be left
 * out.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null, or as false for verified.
 */
@Serializable
data class ScanMerchantInfo(
    val name: String? = null,
    val storeName: String? = null,
    val category: String? = null,
    val verified: Boolean = false,
    val code: String? = null,
    val dateJoined: String? = null,
)
