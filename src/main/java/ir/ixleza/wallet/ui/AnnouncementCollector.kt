/*
 * Handles each announcement the flow emits: plays a ping, then writes into three Compose states
 * that the UI reads.
 */
package ir.ixleza.wallet.ui

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.Fcm
import ir.ixleza.wallet.data.NotificationItem
import kotlinx.coroutines.flow.FlowCollector

/** Routes an incoming live FCM announcement to the bell pulse + overlay + banner refresh. */
internal class AnnouncementCollector(
    private val bellPulse: MutableState<Int>,
    private val liveOverlay: MutableState<Fcm.IncomingAnnouncement?>,
    private val banner: MutableState<NotificationItem?>,
) : FlowCollector<Fcm.IncomingAnnouncement> {
    override suspend fun emit(value: Fcm.IncomingAnnouncement) {
        playPing()
        // Incrementing gives each arrival a fresh value, so readers of the counter see a change
        // even for back-to-back announcements.
        bellPulse.value += 1
        liveOverlay.value = value
        refreshBanner(banner)
    }
}
