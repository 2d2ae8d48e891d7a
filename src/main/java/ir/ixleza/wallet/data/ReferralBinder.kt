package ir.ixleza.wallet.data

import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * مدل دستگاه و نسخهٔ سیستم‌عامل را برای بایند ارجاع به سرور می‌فرستد.
 * خطا بی‌صداست.
 */
object ReferralBinder {
    // حداقل فاصلهٔ بین دو تلاش: ۶ ساعت.
    private const val MIN_INTERVAL_MS = 6L * 60 * 60 * 1000

    private var lastAttemptAt: Long = 0L
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun bind() {
        if (!Session.hasSession()) return
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            // Without the zero check, a first call within six hours of boot would be refused,
            // because elapsedRealtime counts from boot.
            if (now - lastAttemptAt < MIN_INTERVAL_MS && lastAttemptAt != 0L) return
            // The time is recorded before the request, so a failed attempt still waits the full
            // interval.
            lastAttemptAt = now
        }
        io.launch {
            try {
                ServiceLocator.api.referralBind(
                    ReferralBindBody(
                        Build.MODEL?.takeIf { it.isNotBlank() },
                        Build.VERSION.RELEASE?.takeIf { it.isNotBlank() },
                    ),
                )
            } catch (e: Exception) {
                // خطا نادیده گرفته می‌شود.
            }
        }
    }
}
