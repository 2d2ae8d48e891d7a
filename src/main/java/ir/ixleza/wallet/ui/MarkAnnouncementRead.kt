package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.NotificationItem
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi

/**
 * Only item.id is sent, so this equals markAnnouncementRowRead(item.id).
 */
internal suspend fun markAnnouncementRead(item: NotificationItem) {
    callApi { ServiceLocator.api.notificationRead(item.id) }
}
