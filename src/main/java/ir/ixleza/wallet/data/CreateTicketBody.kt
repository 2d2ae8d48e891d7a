/*
 * Serializable request body carrying a support ticket's subject, category and message.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketBody(
    val subject: String,
    val category: String,
    val message: String
)
