/*
 * Serializable ticket message whose fields all have defaults, so missing keys still decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable data class TicketMsg(
    val id: String = "",
    val message: String = "",
    val isStaff: Boolean = false,
    val createdAt: String? = null,
    val sender: TicketSender? = null,
)
