/*
 * Serializable wrapper holding one Ticket, defaulting to Ticket() when the key is missing.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable data class TicketData(val ticket: Ticket = Ticket())
