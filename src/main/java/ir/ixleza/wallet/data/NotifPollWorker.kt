/*
 * Runs as a WorkManager periodic job that first checks the app version, then fetches the server's
 * notification list when a session exists. Unread items dated after a persisted anchor are turned
 * into system notifications. The anchor is advanced after every item, and a final step sets it
 * even when nothing qualified. The anchor is the only state kept between runs, shared with
 * anything else that reads `lastSeenIso` or `Prefs.lastNotifSeen`. `schedule` must have been
 * called once for `doWork` to ever run.
 */
package ir.ixleza.wallet.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Periodic (15 min) notification poll worker. While the Realtime socket is not connected,
 * unread notifications newer than the last seen one are posted as system notifications;
 * ADMIN_BROADCAST items are only posted if AnnouncementStore doesn't already hold them,
 * and are shown with the first image of their body. lastSeenIso is persisted (Prefs) so an
 * old event isn't shown again on the next poll.
 *
 * Also runs the app version check (AppUpdate.notifyIfOutdated) on every run.
 */
class NotifPollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Independent of session / realtime.
        try { AppUpdate.notifyIfOutdated(applicationContext) } catch (_: Exception) {}
        // With no session there is nothing to fetch, so the run ends as a success instead of
        // scheduling a retry.
        if (!Session.hasSession()) return Result.success()
        return try {
            when (val nf = callApi { ServiceLocator.api.notifications() }) {
                is ApiOutcome.Ok -> {
                    val d = nf.data
                    val rtUp = Realtime.connected
                    // A missing or unparsable anchor becomes null, and a null anchor lets every
                    // unread dated item through the time filter below.
                    val prev = try { lastSeenIso?.let(Instant::parse) } catch (_: Exception) { null }
                    // Example: anchor 10:00, unread items at 09:50, 10:05 and 10:02 give fresh =
                    // [10:02, 10:05]. Items with no createdAt, or one that fails to parse, are
                    // dropped.
                    val fresh = d.notifications
                        .filter { !it.isRead }
                        .mapNotNull { n ->
                            try { n.createdAt?.let { n to Instant.parse(it) } } catch (_: Exception) { null }
                        }
                        .filter { it.second.let { t -> prev == null || t.isAfter(prev) } }
                        .sortedBy { it.second }
                    // Because items come in ascending time order, the anchor only moves forward.
                    // If a later item throws, the anchor still covers the ones already posted
                    // before the retry.
                    for ((n, t) in fresh) {
                        // While Realtime is connected nothing is posted here, but the anchor still
                        // advances, so these items are not shown by a later poll.
                        if (!rtUp) {
                            val isBroadcast = n.type == "ADMIN_BROADCAST"
                            if (isBroadcast && !AnnouncementStore.hasServerId(n.id)) {
                                val art = NotifArt.parse(n.body ?: "")
                                val bmp = art.images.firstOrNull()
                                    ?.let { runCatching { NotifArt.loadBitmap(applicationContext, it) }.getOrNull() }
                                SystemNotif.notify(
                                    applicationContext, SystemNotif.CH_ANNOUNCE,
                                    "n-" + n.id.takeLast(8),
                                    art.cleanText.ifBlank { n.title }, n.title, bmp,
                                    true,
                                )
                            } else if (!isBroadcast) {
                                SystemNotif.notify(
                                    applicationContext, SystemNotif.CH_EVENTS,
                                    "n-" + n.id.takeLast(8),
                                    n.body ?: n.title, n.title,
                                )
                            }
                        }
                        // Stores the server's own string when present, otherwise Instant's ISO
                        // form of the parsed time.
                        lastSeenIso = n.createdAt ?: t.toString()
                    }
                    // First tick with no dup baseline: set anchor to latest server creation
                    // so if Realtime has since delivered what was "new", the next poll doesn't repeat.
                    val latest = d.notifications.firstOrNull()?.createdAt
                    // Uses the first list entry's raw createdAt, not the largest parsed time.
                    if (latest != null && (fresh.isEmpty() || lastSeenIso == null)) {
                        lastSeenIso = latest
                    }
                    Result.success()
                }
                else -> Result.retry()
            }
        } catch (_: Exception) {
            // Any exception, including one from posting or from Prefs, leads to a retry.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "ixleza_notif_poll"

        // Persistent timestamp of the last shown notification.
        var lastSeenIso: String?
            get() = Prefs.lastNotifSeen
            set(v) { Prefs.lastNotifSeen = v }

        /**
         * Can be called repeatedly: with KEEP, existing work under this name is left as it is
         * rather than replaced.
         */
        fun schedule(ctx: Context) {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    NotifPollWorker::class.java, 15, TimeUnit.MINUTES,
                ).build(),
            )
        }
    }
}
