/*
 * Serializable body carrying just the refresh token, which has no default value.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class LogoutBody(val refreshToken: String)
