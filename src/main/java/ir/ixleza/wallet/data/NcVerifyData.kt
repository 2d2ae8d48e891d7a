/*
 * Serializable message and temporary token, each defaulting to empty when absent from input.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NcVerifyData(
    val message: String = "",
    val tempToken: String = "",
)
