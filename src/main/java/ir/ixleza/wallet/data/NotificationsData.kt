/*
 * Holds the notifications list as a serializable wrapper.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * A missing notifications field deserializes as an empty list.
 */
@Serializable
data class NotificationsData(val notifications: List<NotificationItem> = emptyList())
