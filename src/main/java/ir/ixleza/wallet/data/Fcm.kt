package ir.ixleza.wallet.data

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * FCM bootstrap. Safe no-op when Firebase is not initialised — every Firebase call checks
 * that first, so the app never crashes.
 */
object Fcm {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later register and
     * delete calls.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Announcements received by FcmService while the app is open are published here
     * for the UI to collect.
     */
    private val _incoming = kotlinx.coroutines.flow.MutableSharedFlow<IncomingAnnouncement>(extraBufferCapacity = 4)
    val incoming = _incoming.asSharedFlow()

    data class IncomingAnnouncement(val title: String, val body: String, val image: String?, val tag: String)

    /**
     * tryEmit never suspends: with no collector, or with the 4-slot buffer full, the announcement
     * is dropped from this flow.
     */
    fun announceIncoming(a: IncomingAnnouncement) { _incoming.tryEmit(a) }

    // اپلیکیشن context — برای بررسی فعال بودن Firebase بدون تزریق از جایی دیگر
    private var appCtx: Context? = null

    fun init(ctx: Context) {
        // Only the application context is kept, so this object never holds an Activity.
        appCtx = ctx.applicationContext
        AnnouncementStore.init(ctx)
    }

    /** Firebase فعال است (خودکار دریافت FCM ممکن است). */
    val active: Boolean
        get() = try {
            appCtx?.let { com.google.firebase.FirebaseApp.getApps(it).isNotEmpty() } ?: false
        } catch (_: Exception) { false }

    private var attempted = false

    /** Fetch the FCM token once. */
    fun fetchTokenOnce() {
        if (appCtx == null || attempted) return
        try {
            if (com.google.firebase.FirebaseApp.getApps(appCtx!!).isEmpty()) return
            // Set only after the Firebase check, so a call made before Firebase is ready can retry
            // later. A failed fetch is not retried.
            attempted = true
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener {
                    android.util.Log.d("IxlezaFcm", "token received")
                    Prefs.fcmToken = it
                }
                .addOnFailureListener { }
        } catch (_: Exception) { /* no Firebase */ }
    }

    /** Subscribe to the broadcast topic. */
    fun subscribeAll() {
        val ctx = appCtx ?: return
        try {
            if (com.google.firebase.FirebaseApp.getApps(ctx).isEmpty()) return
            FirebaseMessaging.getInstance().subscribeToTopic("all")
                .addOnFailureListener { }
        } catch (_: Exception) { /* Firebase not initialised — ignore */ }
    }

    /** Register this device's FCM token with the server (only with an active session). */
    fun registerDevice() {
        val ctx = appCtx ?: return
        if (!Session.hasSession()) return
        try {
            if (com.google.firebase.FirebaseApp.getApps(ctx).isEmpty()) return
            val cached = Prefs.fcmToken
            // A cached token skips the fetch; onNewToken keeps this cache current.
            if (cached != null) { sendRegister(cached); return }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { sendRegister(it) }
                .addOnFailureListener { }
        } catch (_: Exception) { /* no Firebase */ }
    }

    /** Remove this device's token registration (best-effort). */
    fun deleteDevice() {
        // Needs neither appCtx nor Firebase, only a stored token and a session.
        val token = Prefs.fcmToken ?: return
        if (!Session.hasSession()) return
        io.launch {
            try { ServiceLocator.api.deviceDelete(token) } catch (_: Exception) { /* best-effort */ }
        }
    }

    private fun sendRegister(token: String) {
        // Cached first so later registerDevice calls reuse it without fetching.
        Prefs.fcmToken = token
        io.launch {
            try {
                ServiceLocator.api.deviceRegister(DeviceRegBody(token))
            } catch (_: Exception) { /* best-effort */ }
        }
    }
}
