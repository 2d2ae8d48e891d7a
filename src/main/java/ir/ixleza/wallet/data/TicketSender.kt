package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Who wrote a ticket message, or who a ticket is assigned to.
 */
@Serializable
data class TicketSender(val id: String? = null, val name: String? = null)
