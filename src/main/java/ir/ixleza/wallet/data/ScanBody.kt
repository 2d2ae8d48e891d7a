/*
 * Serializable destination string and Long amount, both required when decoded.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanBody(val destination: String, val amount: Long)
