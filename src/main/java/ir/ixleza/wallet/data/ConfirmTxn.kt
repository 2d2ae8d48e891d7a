package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The transaction a confirmed payment made.
 */
@Serializable
data class ConfirmTxn(val id: String? = null, val reference: String? = null, val status: String? = null)
