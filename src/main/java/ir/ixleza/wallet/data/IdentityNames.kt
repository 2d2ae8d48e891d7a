package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Names the civil registry returned for an identity check.
 */
@Serializable
data class IdentityNames(val firstName: String? = null, val lastName: String? = null)
