package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The user in a login answer; every field has a default, so AuthUser() stands for an absent user.
 */
@Serializable
data class AuthUser(
    val phone: String = "",
    val firstName: String? = null,
    val lastName: String? = null,
    val createdAt: String? = null,
)
