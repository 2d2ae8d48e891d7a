/*
 * Marks all notifications read: asks the server, then AnnouncementStore, then the Compose state
 * list and unread count, in that order.
 */
package ir.ixleza.wallet.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.AnnouncementStore
import ir.ixleza.wallet.data.NotificationItem
import ir.ixleza.wallet.data.callApi

/** سرور + fallback محلی. */
internal suspend fun markAllNotificationsRead(
    notifs: MutableState<List<NotificationItem>>,
    unread: MutableState<Int>
) {
    callApi { notificationsReadAllRequest() }
    AnnouncementStore.markAllRead()
    // Assigning a new list, rather than mutating, lets state observers see the change.
    notifs.value = notifs.value.map { it.copy(isRead = true) }
    unread.value = 0
}
