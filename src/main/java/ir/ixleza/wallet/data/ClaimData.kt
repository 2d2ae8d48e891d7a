/*
 * Serializable record with three nullable strings, each set to null when missing during decoding.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimData(
    val kind: String? = null,
    val couponCode: String? = null,
    val message: String? = null,
)
