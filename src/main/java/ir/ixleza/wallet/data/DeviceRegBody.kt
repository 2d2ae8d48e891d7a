/*
 * Serializable registration payload carrying a token, with platform defaulting to "android".
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegBody(val token: String, val platform: String = "android")
