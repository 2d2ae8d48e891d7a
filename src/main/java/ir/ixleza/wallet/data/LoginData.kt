/*
 * Login response model for kotlinx.serialization; its defaults let missing JSON keys decode as
 * empty strings, a default user or null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val user: AuthUser = AuthUser(),
    val accessToken: String = "",
    val refreshToken: String = "",
    val vanityCard: VanityCardData? = null,
    val deviceVerificationRequired: Boolean? = null,
    val message: String? = null,
    val devOtp: String? = null,
    val cooldown: Int? = null
)
