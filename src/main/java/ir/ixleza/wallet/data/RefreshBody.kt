/*
 * Serializable request body that carries only a non-null refresh token string.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(val refreshToken: String)
