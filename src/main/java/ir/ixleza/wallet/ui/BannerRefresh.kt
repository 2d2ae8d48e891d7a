package ir.ixleza.wallet.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.NotificationItem

/**
 * The same state holder goes through, so refreshBanner writes the banner itself.
 */
internal suspend fun bannerRefresh(banner: MutableState<NotificationItem?>) {
    refreshBanner(banner)
}
