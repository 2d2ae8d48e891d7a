package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The user's support tickets.
 */
@Serializable
data class TicketsData(val tickets: List<Ticket> = emptyList())
