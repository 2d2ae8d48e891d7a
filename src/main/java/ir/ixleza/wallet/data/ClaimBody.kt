/*
 * Serializable record that holds a single couponId string.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBody(
    val couponId: String,
)
