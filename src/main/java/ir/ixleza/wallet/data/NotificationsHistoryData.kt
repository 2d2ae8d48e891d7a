/*
 * Holds one decoded page of notifications with counts; defaults let absent fields decode as empty,
 * zero or false.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsHistoryData(
    val notifications: List<NotificationItem> = emptyList(),
    val total: Int = 0,
    val unreadTotal: Int = 0,
    val hasMore: Boolean = false,
)
