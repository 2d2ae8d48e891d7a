/*
 * Describes a server error as serializable data with fallback values.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Defaults apply when decoded JSON omits code or message.
 */
@Serializable
data class ApiError(
    val code: String = "UNKNOWN",
    val message: String = "خطای نامشخص",
)
