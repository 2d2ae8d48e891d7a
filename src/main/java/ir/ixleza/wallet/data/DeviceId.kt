/*
 * Keeps a per-install device identifier in private preferences; init must run before get, since
 * prefs is lateinit, and seeds the value from ANDROID_ID or a random UUID.
 */
package ir.ixleza.wallet.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

object DeviceId {
    private const val KEY = "device_id"
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("ixleza_device", Context.MODE_PRIVATE)
        // Only the first init stores a value; later calls keep the one already saved.
        if (prefs.getString(KEY, null) == null) {
            val android =
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                    ?: UUID.randomUUID().toString()
            prefs.edit().putString(KEY, android).apply()
        }
    }

    fun get(): String = prefs.getString(KEY, "unknown") ?: "unknown"
}
