/*
 * Holds the nested message count read from a ticket's "_count" object.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * A missing messages key decodes as zero.
 */
@Serializable data class TicketCount(val messages: Int = 0)
