/*
 * Runs a foreground service that keeps one ongoing, silent notification showing the wallet
 * balance, the full Jalali date and a pay shortcut. Three coroutines on a main-thread scope watch
 * the balance, the card number and the date, and each calls post. post rebuilds the notification
 * and re-posts it through startForeground under one fixed ID. The companion starts, stops or fully
 * exits the service, and exitRequested stops onTaskRemoved from scheduling a restart alarm.
 */
package ir.ixleza.wallet.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.R
import ir.ixleza.wallet.ui.Fmt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * سرویس پیش‌زمینه‌ای که نوار وضعیت دائمی «موجودی — میان‌بر پرداخت» را نشان می‌دهد.
 */
class WalletStatusService : Service() {

    /**
     * SupervisorJob keeps one failing collector from cancelling the others; Main.immediate keeps
     * notification building on the main thread, and onDestroy cancels all of it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // شمارهٔ کارتی که آخرین بار در نوار نمایش داده شد
    private var lastCard: String? = null

    /**
     * Both channels are created before any post, because the builder is tied to CH_WALLET.
     */
    override fun onCreate() {
        super.onCreate()
        SystemNotif.ensureChannels(this)
        ensureWalletChannel()
        // با تغییر موجودی یا کارت، نوار را تازه کن
        scope.launch {
            var last: Long? = null
            LiveWallet.balanceRial.collect {
                // lastCard is written by buildNotification, so this also re-posts when the balance
                // is unchanged but the shown card is stale. Example: balance stays 5,000,000, the
                // card changes before the card collector runs, and this branch still posts.
                if (it != last || lastCard != LiveWallet.cardNumber.value) {
                    last = it; post()
                }
            }
        }
        // Any card emission re-posts, even if the value equals the card already shown.
        scope.launch { LiveWallet.cardNumber.collect { post() } }
        // هر ده دقیقه عوض شدن تاریخ را بررسی کن
        scope.launch {
            // The date is polled because nothing else updates the notification at midnight, so a
            // rollover appears at most ten minutes late.
            var d = Fmt.jalaliTodayFull()
            while (true) {
                delay(600_000L)
                val nd = Fmt.jalaliTodayFull()
                if (nd != d) { d = nd; post() }
            }
        }
    }

    /**
     * The service stops itself at once when there is no session, and START_NOT_STICKY keeps the
     * system from recreating it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // بدون نشست کاربر، سرویس لازم نیست
        if (!Session.hasSession()) { stopSelf(); return START_NOT_STICKY }
        // Posting first calls startForeground promptly, which a service launched through
        // startForegroundService must do.
        post()
        // اگر موجودی هنوز معلوم نیست، خودمان آن را بگیریم
        if (LiveWallet.balanceRial.value == null) {
            scope.launch {
                try {
                    val o = callApi { ServiceLocator.api.wallet() }
                    if (o is ApiOutcome.Ok) LiveWallet.set(o.data.balance.toLongOrNull(), o.data.cardNumber)
                } catch (e: Exception) {
                    // خطای دریافت موجودی نادیده گرفته می‌شود
                }
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * وقتی اپ از فهرست اخیر پاک می‌شود و کاربر خارج نشده و نشست دارد،
     * بازراه‌اندازی سرویس را با یک آلارم زمان‌بندی کن.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // exitRequested is set by exitApp, so a deliberate exit never schedules a restart.
        if (exitRequested || !Session.hasSession()) return
        try {
            // This uses the same request code and intent as exitApp, so exitApp's cancel matches
            // this alarm.
            val pi = PendingIntent.getService(this, RC_RESTART,
                Intent(this, WalletStatusService::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val at = SystemClock.elapsedRealtime() + RESTART_DELAY_MS
            // اگر آلارم دقیق مجاز نباشد، از آلارم معمولی استفاده کن
            try {
                // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not
                // allowed, so the inexact set is the fallback.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, at, pi)
            } catch (e: SecurityException) {
                am.set(AlarmManager.ELAPSED_REALTIME, at, pi)
            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collectors and the ten-minute date loop.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * کانال کم‌اهمیت و بی‌نشان برای نوار وضعیت کیف پول.
     */
    private fun ensureWalletChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_WALLET, "وضعیت کیف پول",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "نمایش موجودی و میان\u200cبر پرداخت — همیشه فعال"
                setShowBadge(false)
            }
        )
    }

    /**
     * The value is read on each call, so a theme change applies at the next post.
     */
    private val night: Boolean
        get() {
            val m = resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK
            return m == android.content.res.Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * Besides building the notification, this records lastCard, which the balance collector
     * compares against.
     */
    private fun buildNotification(): Notification {
        val rial = LiveWallet.balanceRial.value
        lastCard = LiveWallet.cardNumber.value
        val balanceText = if (rial != null)
            "موجودی ${Fmt.tomanOf(rial)} تومان"
        else
            "موجودی در حال دریافت…"
        val dateText = Fmt.jalaliTodayFull()

        // RC_OPEN and RC_PAY are different so the two activity intents stay separate, and only the
        // pay one carries EXTRA_OPEN_PAY.
        val openPi = PendingIntent.getActivity(this, RC_OPEN,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val payPi = PendingIntent.getActivity(this, RC_PAY,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_OPEN_PAY, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // These are ARGB colors chosen by night mode, because the custom layouts set their text
        // colors themselves.
        val textColor = if (night) 0xFF7FD6A9.toInt() else 0xFF0B6B4F.toInt()
        val dateColor = if (night) 0xFFB6C2D9.toInt() else 0xFF5C6B84.toInt()
        // The collapsed and expanded layouts get the same text, colors and pay click through
        // decorate.
        val views = RemoteViews(packageName, R.layout.notif_wallet_collapsed)
        decorate(balanceText, dateText, textColor, dateColor, payPi, views)
        val bigViews = RemoteViews(packageName, R.layout.notif_wallet_expanded)
        decorate(balanceText, dateText, textColor, dateColor, payPi, bigViews)
        // setOnlyAlertOnce and setSilent let frequent re-posts update the notification without
        // sound or vibration.
        return NotificationCompat.Builder(this, CH_WALLET)
            .setSmallIcon(R.drawable.ic_stat_ixleza)
            .setCustomContentView(views)
            .setCustomBigContentView(bigViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openPi)
            .build()
    }

    /**
     * Both layouts must define notif_balance, notif_date and notif_pay_chip, or applying the
     * RemoteViews fails.
     */
    private fun decorate(txt: String, date: String, textColor: Int, dateColor: Int,
                         payPi: PendingIntent, v: RemoteViews) {
        v.setTextViewText(R.id.notif_balance, txt)
        v.setTextViewText(R.id.notif_date, date)
        v.setTextColor(R.id.notif_balance, textColor)
        v.setTextColor(R.id.notif_date, dateColor)
        v.setOnClickPendingIntent(R.id.notif_pay_chip, payPi)
    }

    /**
     * Each call replaces the notification in place, because the same NOTIF_ID is used every time.
     */
    private fun post() {
        try {
            val notif = buildNotification()
            // From Android 14 a foreground service type is required, so specialUse is passed;
            // older versions pass 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                ServiceCompat.startForeground(this, NOTIF_ID, notif, 0)
            }
        } catch (e: Exception) {
            // Failures are only logged, so a failed post leaves the last notification in place.
            Log.w("IxlezaNotif", "status post failed", e)
        }
    }

    companion object {
        /** شناسهٔ کانال «وضعیت کیف پول». */
        const val CH_WALLET = "ixleza_wallet_status"
        /**
         * exitApp cancels this ID directly.
         */
        const val NOTIF_ID = 4210
        /** Extra برای باز کردن صفحهٔ پرداخت در MainActivity. */
        const val EXTRA_OPEN_PAY = "open_pay"

        private const val RC_OPEN = 41
        private const val RC_PAY = 42
        private const val RC_RESTART = 43
        /**
         * A restart is scheduled this many milliseconds of elapsed realtime after the task is
         * removed.
         */
        private const val RESTART_DELAY_MS = 1500L

        /**
         * کاربر صریحاً از برنامه خارج شده است؛ جلوی بازراه‌اندازی سرویس را می‌گیرد.
         */
        @Volatile
        var exitRequested = false

        /** سرویس را فقط وقتی اجازهٔ اعلان داریم شروع می‌کند. */
        fun start(context: Context) {
            try {
                // Without notification permission the service is never started, so no foreground
                // notification is attempted.
                if (!SystemNotif.canNotify(context)) return
                ContextCompat.startForegroundService(context, Intent(context, WalletStatusService::class.java))
            } catch (e: Exception) {
                Log.w("IxlezaNotif", "status service start failed", e)
            }
        }

        /**
         * Unlike exitApp, this leaves exitRequested and any pending restart alarm unchanged.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, WalletStatusService::class.java))
            } catch (e: Exception) {
            }
        }

        /**
         * خروج کامل: اعلان، آلارم بازراه‌اندازی و خود سرویس را لغو می‌کند.
         */
        fun exitApp(context: Context) {
            // The flag is set before anything else so that a concurrent onTaskRemoved returns
            // without scheduling.
            exitRequested = true
            try {
                (context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).cancel(NOTIF_ID)
            } catch (e: Exception) {
            }
            try {
                // This rebuilds an intent equal to the one in onTaskRemoved, so AlarmManager
                // cancels that pending restart.
                val pi = PendingIntent.getService(context, RC_RESTART,
                    Intent(context, WalletStatusService::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
            } catch (e: Exception) {
            }
            try {
                context.stopService(Intent(context, WalletStatusService::class.java))
            } catch (e: Exception) {
            }
        }
    }
}
