package ir.ixleza.wallet.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.R

object SystemNotif {
    /**
     * Android keeps a channel's importance, sound and vibration once created, so changing those
     * settings needs a new channel ID.
     */
    const val CH_EVENTS = "ixleza_events_v2"
    const val CH_PAYMENTS = "ixleza_payments_v2"
    const val CH_UPDATES = "ixleza_updates_v2"
    /** Announcements channel — sound + heads-up, with a large image when one is attached
     *  (standard banner otherwise). */
    const val CH_ANNOUNCE = "ixleza_announcements"

    // All alerts group together under one summary notification (Android notification stacking).
    private const val GROUP_ALERTS = "ixleza_alerts"
    private const val SUMMARY_TAG = "ixleza-alerts-summary"
    /**
     * A fixed tag and id mean each call replaces the one summary, which shows the latest call's
     * channel and text.
     */
    private const val SUMMARY_ID = 7

    private val v2ChannelIds = setOf(CH_EVENTS, CH_PAYMENTS, CH_UPDATES, CH_ANNOUNCE)

    // Retired channel IDs, deleted when the current channels are created so their saved
    // settings don't shadow the channels above.
    private val v1ChannelIds = setOf("ixleza_events", "ixleza_payments", "ixleza_updates")
    /**
     * Per-process flag, so channels are created and v1 IDs deleted at most once per process.
     */
    private var channelsReady = false

    private fun defaultSoundUri(): Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    private fun soundAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    fun ensureChannels(ctx: Context) {
        if (channelsReady) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val events = NotificationChannel(
            CH_EVENTS,
            "اعلان‌های کارنیلا",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "اطلاع‌رسانی‌ها، پیام‌ها و رویدادهای حساب"
            setSound(defaultSoundUri(), soundAttributes())
            enableVibration(true)
        }
        nm.createNotificationChannel(events)
        // Payments — top priority: short, bright double-buzz.
        val payments = NotificationChannel(
            CH_PAYMENTS,
            "دریافت پرداخت",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "اطلاع فوری واریزهای جدید به کیف پول"
            setSound(defaultSoundUri(), soundAttributes())
            enableVibration(true)
            // Milliseconds: no delay, 120 on, 80 off, 120 on.
            vibrationPattern = longArrayOf(0, 120, 80, 120)
        }
        nm.createNotificationChannel(payments)
        // App updates — default importance, sound only.
        val updates = NotificationChannel(
            CH_UPDATES,
            "نسخهٔ جدید برنامه",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "اطلاع‌رسانی انتشار نسخهٔ جدید کارنیلا"
            setSound(defaultSoundUri(), soundAttributes())
        }
        nm.createNotificationChannel(updates)
        // Announcements — HIGH importance (heads-up), a distinctive long buzz, and shown on
        // the lock screen.
        val announce = NotificationChannel(
            CH_ANNOUNCE,
            "اعلانیه‌های کارنیلا",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "پیام‌های سراسری و اعلانیه‌های تصویری کارنیلا — با زنگ و نمایش ویژه"
            setSound(defaultSoundUri(), soundAttributes())
            enableVibration(true)
            // Milliseconds: no delay, 180 on, 90 off, 180 on, longer than the payments pattern.
            vibrationPattern = longArrayOf(0, 180, 90, 180)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(announce)
        // Remove the retired v1 channels so their saved settings can't shadow the _v2 channels.
        for (id in v1ChannelIds) {
            // A failed delete must not stop the flag below from being set.
            runCatching { nm.deleteNotificationChannel(id) }
        }
        channelsReady = true
    }

    /** False when the user revoked POST_NOTIFICATIONS or blocked app notifications. */
    fun canNotify(ctx: Context): Boolean {
        // The runtime permission exists only from API 33; below that only the app-level switch
        // counts.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /**
     * Show one system notification (tap opens the app). [bigPicture] renders the
     * announcement image as a BigPictureStyle when available; otherwise a BigText banner.
     * [announcement] dismisses the previous announcement first so broadcasts never pile up.
     */
    fun notify(
        ctx: Context,
        channel: String,
        tag: String,
        text: String,
        title: String,
        bigPicture: Bitmap? = null,
        announcement: Boolean = false,
    ) {
        // Any failure here is dropped, so callers never see an exception from posting.
        try {
            // Checked before creating channels, so nothing is created while notifications are
            // blocked.
            if (!canNotify(ctx)) return
            ensureChannels(ctx)
            // Falls back to MainActivity when the package has no launcher intent.
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent(ctx, MainActivity::class.java)
            // The request code comes from the tag, so each tag keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes it when the same tag is reposted.
            val pi = PendingIntent.getActivity(
                ctx, tag.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val b = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_ixleza)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setGroup(GROUP_ALERTS)
            if (bigPicture != null) {
                // Rich style: the image fills the shade/heads-up, the text is the caption.
                b.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .setBigContentTitle(title)
                        .setSummaryText(text),
                )
            } else {
                b.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }
            if (announcement) {
                // Only the newest broadcast should linger: clear the previous one by its tag.
                Prefs.lastAnnounceTag?.let { prev ->
                    if (prev != tag) {
                        // The id must stay tag.hashCode() to match the id used when it was posted
                        // below.
                        runCatching { NotificationManagerCompat.from(ctx).cancel(prev, prev.hashCode()) }
                    }
                }
                // Stored even when unchanged, so the next announcement knows which tag to cancel.
                Prefs.lastAnnounceTag = tag
            }
            // Tag + id so exactly this notification can be dismissed later.
            NotificationManagerCompat.from(ctx).notify(tag, tag.hashCode(), b.build())
            // Keep alerts stacked under one silent group summary.
            runCatching {
                val summary = NotificationCompat.Builder(ctx, channel)
                    .setSmallIcon(R.drawable.ic_stat_ixleza)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setSilent(true)
                    .setOnlyAlertOnce(true)
                    .setGroup(GROUP_ALERTS)
                    .setGroupSummary(true)
                    .build()
                NotificationManagerCompat.from(ctx).notify(SUMMARY_TAG, SUMMARY_ID, summary)
            }
        } catch (e: Exception) {
        }
    }
}
