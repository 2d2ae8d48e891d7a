/*
 * Optional serializable statement rule flags, left null when not set.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class StatementRules(
    val completedOnly: Boolean? = null,
    val couponPassThrough: Boolean? = null,
)
