/*
 * Models a support ticket, with its messages and assignee, for decoding with
 * kotlinx.serialization.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes, and count is read from the
 * "_count" key.
 */
@Serializable data class Ticket(
    val id: String = "",
    val subject: String = "",
    val category: String = "GENERAL",
    val status: String = "OPEN",
    val priority: String? = null,
    val createdAt: String? = null,
    @SerialName("_count") val count: TicketCount = TicketCount(),
    val messages: List<TicketMsg> = emptyList(),
    val assignee: TicketSender? = null
)
