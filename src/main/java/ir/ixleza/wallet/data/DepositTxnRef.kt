/*
 * Serializable pair of optional identifiers, both null when absent from input.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class DepositTxnRef(val id: String? = null, val reference: String? = null)
