/*
 * Serializable device model and OS version, both nullable and null by default.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralBindBody(
    val deviceModel: String? = null,
    val osVersion: String? = null,
)
