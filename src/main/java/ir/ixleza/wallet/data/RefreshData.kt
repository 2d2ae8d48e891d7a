/*
 * Serializable pair of access and refresh token strings; either field may be missing when decoded.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshData(val accessToken: String = "", val refreshToken: String = "")
