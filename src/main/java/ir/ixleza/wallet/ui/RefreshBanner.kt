/*
 * Picks the announcement for Home's banner, and holds the short sound played for a live
 * announcement.
 */
package ir.ixleza.wallet.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.AnnouncementStore
import ir.ixleza.wallet.data.NotificationItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Home's banner: the newest unread announcement younger than the banner's life, or none. */
internal suspend fun refreshBanner(banner: MutableState<NotificationItem?>) {
    banner.value = withContext(Dispatchers.IO) {
        // Expiring first means an announcement older than BANNER_TTL_MS cannot be chosen below.
        // With no unread one left, the banner becomes null.
        AnnouncementStore.expireOlderThan(AnnouncementStore.BANNER_TTL_MS)
        AnnouncementStore.latestUnread()?.let(AnnouncementStore::toItem)
    }
}

/** The short sound of a live announcement. */
internal fun playPing() = ir.ixleza.wallet.data.IxlezaBeep.play()
