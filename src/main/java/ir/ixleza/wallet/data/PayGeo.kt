package ir.ixleza.wallet.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Best-effort location fix for attaching to a payment:
 *  - Permission-gated: if location isn't granted yet, or no location
 *    service is available, we silently return null.
 *  - Never throws: any failure (no provider, timeout, no fix) yields null
 *    or the last-known location.
 *  - Requests a fresh fix from every enabled provider, falling back
 *    to the last-known location, and returns accuracy when the provider
 *    reports it.
 */
object PayGeo {

    /** Max time we wait for a one-shot fresh fix before falling back. */
    private const val ONE_SHOT_TIMEOUT_MS = 3_500L

    /** A cached fix younger than this is good enough — don't re-query. */
    private const val MAX_FIX_AGE_MS = 5 * 60 * 1000L

    /** True when either coarse or fine location is already granted. */
    fun hasPermission(ctx: Context): Boolean {
        // Either grant is enough; coarse location alone still lets capture proceed.
        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** Convenience: the runtime permissions worth requesting from the UI. */
    fun permissionsToRequest(): Array<String> = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /**
     * Returns the best available fix (fresh if obtainable quickly, else a
     * recent last-known), or null when permission is missing, location is
     * unavailable, or the provider lookup throws. Never throws itself.
     */
    @SuppressLint("MissingPermission") // we check permission explicitly; suppressed for the lint pass
    suspend fun capture(ctx: Context): GeoBody? {
        val app = ctx.applicationContext
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // Permission gate — without it every provider call throws SecurityException.
        if (!hasPermission(app)) return null

        val lastKnown = bestLastKnown(lm)
        // A recent cached fix is good enough; skip the provider round-trip.
        if (lastKnown != null &&
            System.currentTimeMillis() - lastKnown.time <= MAX_FIX_AGE_MS
        ) {
            return toGeoBody(lastKnown)
        }

        // Try to grab a fresh one-shot fix, otherwise settle for last-known.
        val providers = runCatching { lm.getProviders(true) }.getOrNull() ?: return null
        // With no enabled provider, return the cached fix even if it is older than MAX_FIX_AGE_MS.
        if (providers.isEmpty()) return lastKnown?.let(::toGeoBody)

        val fresh = suspendCancellableCoroutine<Location?> { cont ->
            val main = Handler(Looper.getMainLooper())
            // Timeout and listener callbacks all run on the main looper, so this flag needs no
            // locking and only the first result counts.
            var done = false
            lateinit var listener: LocationListener
            val resume: (Location?) -> Unit = { loc ->
                if (!done) {
                    done = true
                    // Cancels the pending timeout once a fix has arrived.
                    main.removeCallbacksAndMessages(null)
                    // Drops the listener from every provider, however the wait ends: a fix, the
                    // timeout (which still fires for a cancelled caller) or a failed registration.
                    runCatching { lm.removeUpdates(listener) }
                    // Skips resuming when the caller's coroutine was already cancelled.
                    if (cont.isActive) cont.resume(loc)
                }
            }
            // Never hang the payment flow — give up and use the cached fix.
            main.postDelayed({ resume(null) }, ONE_SHOT_TIMEOUT_MS)

            try {
                listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        resume(location)
                    }
                }
                // Whichever provider answers first wins; failing providers are skipped.
                for (provider in providers) {
                    runCatching {
                        // Zero minimum time and distance ask for the first fix as soon as one
                        // exists.
                        lm.requestLocationUpdates(provider, 0L, 0f, listener, main.looper)
                    }
                }
            } catch (_: Exception) {
                // Resumes at once instead of waiting out the timeout.
                resume(null)
            }
        }

        // A fresh fix wins; the fallback may be older than MAX_FIX_AGE_MS, for example a
        // 20-minute-old fix after a timeout.
        return fresh?.let(::toGeoBody)
            ?: lastKnown?.takeIf { it.latitude != 0.0 || it.longitude != 0.0 }?.let(::toGeoBody)
    }

    /**
     * The most recent last-known fix across the GPS, network and passive
     * providers, tolerating per-provider failures.
     */
    private fun bestLastKnown(lm: LocationManager): Location? {
        // The outer runCatching also covers allProviders throwing, in which case the result is
        // null.
        return runCatching {
            listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
            ).filter { it in lm.allProviders }
                .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
                .maxByOrNull { it.time }
        }.getOrNull()
    }

    private fun toGeoBody(location: Location): GeoBody? {
        // The (0,0) "null island" sentinel means the provider had no real fix.
        if (location.latitude == 0.0 && location.longitude == 0.0) return null
        // Accuracy is in metres; it stays null when the provider did not report it.
        return GeoBody(
            lat = location.latitude,
            lng = location.longitude,
            acc = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
        )
    }
}
