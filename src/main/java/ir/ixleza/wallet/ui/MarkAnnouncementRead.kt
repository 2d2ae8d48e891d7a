package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.AnnouncementStore
import ir.ixleza.wallet.data.NotificationItem
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only item.id is sent, so this equals markAnnouncementRowRead(item.id).
 */
internal suspend fun markAnnouncementRead(item: NotificationItem) {
    callApi { ServiceLocator.api.notificationRead(item.id) }
}

/**
 * A banner item is a local announcement ("local-<entry id>"): it is marked read here, and on the
 * server when its entry came from a server broadcast ("announcement-<server id>").
 */
internal fun markAnnouncementRead(scope: CoroutineScope, item: NotificationItem) {
    val local = item.id.removePrefix("local-")
    AnnouncementStore.markRead(local)
    val serverId = local.removePrefix("announcement-")
    if (serverId != local) scope.launch { markAnnouncementRowRead(serverId) }
}
