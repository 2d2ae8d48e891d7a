/*
 * Holds the decoded reply to sending a one-time code; absent fields fall back to their defaults,
 * cooldown to 60.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpSendData(
    val message: String = "",
    val cooldown: Int = 60,
    val devOtp: String? = null,
    val mock: Boolean? = null,
    val smsFallback: Boolean? = null,
)
