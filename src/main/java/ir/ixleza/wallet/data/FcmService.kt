package ir.ixleza.wallet.data

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM pushes:
 *  - ANNOUNCEMENT → stored locally, shown as a notification and (app open) published to [Fcm.incoming].
 *  - PAYMENT / SETTLEMENT → posted to the payments channel.
 * Everything else → the events channel. Non-announcement pushes are skipped while the app is in the
 * foreground and Realtime is connected.
 */
class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data
        val title: String = msg.notification?.title ?: data["title"] ?: "کارنیلا"
        // A push with no body in either place is dropped entirely.
        val body: String = msg.notification?.body ?: data["body"] ?: return
        val type = (data["type"] ?: "").uppercase()
        // The tag is the notification tag and the stored entry id, so a repeated tag replaces
        // rather than adds.
        val tag = data["tag"] ?: "fcm-${msg.messageId ?: System.currentTimeMillis()}"

        // Parse the body once: clean text for display plus any image links.
        val art = NotifArt.parse(body)
        // If parsing leaves no text, for example an image-only body, the raw body is shown.
        val plain = art.cleanText.ifBlank { body }
        val imageUrl = data["image"] ?: art.images.firstOrNull()

        val isAnnouncement = type == "ANNOUNCEMENT" || tag.startsWith("announcement-")

        // Only non-announcements are skipped; announcements are always stored and notified.
        if (!isAnnouncement && isAppInForeground() && Realtime.connected) return

        val appInForeground = isAppInForeground()
        if (isAnnouncement) {
            // Persist locally.
            AnnouncementStore.add(AnnouncementStore.Entry(
                id = tag, title = title, body = plain, image = imageUrl,
                ts = System.currentTimeMillis(),
                serverId = tag.removePrefix("announcement-").takeIf { it != tag },
            ))
            // The image load runs inline; any failure just leaves the notification without a large
            // icon.
            val largeIcon = imageUrl?.let { runCatching { NotifArt.loadBitmap(applicationContext, it) }.getOrNull() }
            SystemNotif.notify(this, SystemNotif.CH_ANNOUNCE, tag, plain, title, largeIcon, announcement = true)
            if (appInForeground) {
                Fcm.announceIncoming(Fcm.IncomingAnnouncement(title, plain, imageUrl, tag))
            }
        } else {
            // PAYMENT / SETTLEMENT / anything else — routed channel.
            val channel = when (type) {
                "PAYMENT", "SETTLEMENT" -> SystemNotif.CH_PAYMENTS
                else -> SystemNotif.CH_EVENTS
            }
            SystemNotif.notify(this, channel, tag, plain, title)
        }
    }

    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    override fun onNewToken(token: String) {
        android.util.Log.d("IxlezaFcm", "onNewToken")
        // Cached before registering, since registerDevice sends the cached token when one exists.
        Prefs.fcmToken = token
        // لاگین‌شده باشیم، همین الان دوباره ثبت کن (وگرنه تا ورود بعدی توکن جدید جایی
        // ذخیره/ثبت نمی‌شد و پوش دستگاه دیگر نمی‌رسید).
        Fcm.registerDevice()
    }
}
