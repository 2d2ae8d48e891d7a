/*
 * Serializable result whose defaults let it decode even when the message, identity or token is
 * absent.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyData(
    val message: String = "",
    val identity: IdentityNames? = null,
    val tempToken: String = ""
)
