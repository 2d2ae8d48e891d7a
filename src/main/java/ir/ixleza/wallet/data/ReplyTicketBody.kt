/*
 * Serializable body with one required message string, so decoding fails without it.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ReplyTicketBody(val message: String)
