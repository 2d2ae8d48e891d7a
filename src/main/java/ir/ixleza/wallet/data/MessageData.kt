/*
 * Serializable single-message wrapper; a missing message field decodes to its default value.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageData(
    val message: String = "",
)
