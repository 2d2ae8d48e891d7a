package ir.ixleza.wallet.data

import android.content.Context
import android.content.SharedPreferences

object ServerConfig {
    private const val PREFS = "ixleza_server"
    private const val KEY_URL = "base_url"
    const val DEFAULT_BASE_URL = "https://pay.wallet-service.example"
    const val FALLBACK_BASE_URL = "https://wallet-service.example"

    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_URL, null)
        if (!stored.isNullOrBlank()) {
            // Drop any previously stored override URL.
            prefs.edit().remove(KEY_URL).apply()
        }
    }

    /** JVM system property that points the app at another server, e.g. a local one. */
    const val BASE_URL_PROPERTY = "ixleza.baseUrl"

    /**
     * The base URL is not user-editable: the [BASE_URL_PROPERTY] system property when set, else
     * the fixed default.
     */
    fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY)?.let(::normalize) ?: DEFAULT_BASE_URL

    fun normalize(raw: String): String {
        var url = raw.trim()
        // Blank or whitespace-only input falls back to the default URL.
        if (url.isEmpty()) return DEFAULT_BASE_URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        while (url.endsWith("/")) url = url.dropLast(1)
        return url
    }
}
