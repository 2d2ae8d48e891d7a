/*
 * Sets up the app's shared networking, and init must run before any member is read, because the
 * lateinit fields throw until it assigns them. It first initializes ServerConfig, Prefs, DeviceId
 * and Session, then builds three OkHttp clients. plainClient sends no auth, authedClient adds
 * AuthInterceptor and TokenAuthenticator, and kycClient reuses authedClient with a longer read
 * timeout. rebuildApi then builds api and kycApi from the current ServerConfig base URL, and it
 * can be called again later.
 */
package ir.ixleza.wallet.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ServiceLocator {

    /**
     * Lenient settings: unknown keys are ignored, values that don't fit are coerced to the
     * property default, nulls are not written, and defaults are not encoded.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = false
    }

    lateinit var api: IxlezaApi
        private set

    /** API روی کلاینت KYC با زمان خواندن طولانی‌تر. */
    lateinit var kycApi: IxlezaApi
        private set

    internal lateinit var plainClient: OkHttpClient
        private set

    private lateinit var authedClient: OkHttpClient
    private lateinit var kycClient: OkHttpClient

    fun init(ctx: Context) {
        ServerConfig.init(ctx)
        Prefs.init(ctx)
        DeviceId.init(ctx)
        Session.init(ctx)

        // Built first because TokenAuthenticator below receives it, so token refresh requests do
        // not pass back through authedClient's interceptor.
        plainClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        authedClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            // ریفرش توکن با plainClient انجام می‌شود
            .authenticator(TokenAuthenticator(plainClient, json))
            .build()

        // newBuilder keeps authedClient's interceptor, authenticator and timeouts; only the read
        // timeout becomes 60 seconds.
        kycClient = authedClient.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // Runs last because build reads authedClient and kycClient.
        rebuildApi()
    }

    /** Retrofit را با آدرس فعلی سرور دوباره می‌سازد. */
    fun rebuildApi() {
        val factory = json.asConverterFactory("application/json".toMediaType())
        api = build(factory, authedClient)
        kycApi = build(factory, kycClient)
    }

    private fun build(factory: retrofit2.Converter.Factory, client: OkHttpClient): IxlezaApi =
        try {
            Retrofit.Builder()
                .baseUrl(ServerConfig.baseUrl() + "/")
                .client(client)
                .addConverterFactory(factory)
                .build()
                .create(IxlezaApi::class.java)
        } catch (e: Exception) {
            // If the stored base URL makes Retrofit throw, api gets this fixed host rather than
            // staying unassigned.
            Retrofit.Builder()
                .baseUrl("https://pay.server.example/")
                .client(client)
                .addConverterFactory(factory)
                .build()
                .create(IxlezaApi::class.java)
        }

    /** کلاینت با هدر auth — برای اکسل/خروجی دستی. */
    fun sharedAuthedClient(): OkHttpClient = authedClient

    /**
     * بررسی سلامت سرور.
     * اگر [urlOverride] داده شود، به‌جای آدرس ذخیره‌شده همان بررسی می‌شود.
     */
    suspend fun healthOk(urlOverride: String? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            val base = urlOverride?.let { ServerConfig.normalize(it) } ?: ServerConfig.baseUrl()
            // Uses plainClient, so the check sends no auth header and never triggers a token
            // refresh.
            plainClient.newCall(
                Request.Builder().url("$base/api/health").build()
            ).execute().use { r ->
                if (!r.isSuccessful) return@use false
                val body = r.body?.string() ?: return@use false
                val obj = json.parseToJsonElement(body).jsonObject
                // Returns true only for a JSON object whose status is exactly "ok"; a non-object
                // body throws and ends in the catch below.
                obj["status"]?.jsonPrimitive?.contentOrNull == "ok"
            }
        } catch (e: Exception) {
            // Any network or parsing failure reports the server as unhealthy.
            false
        }
    }
}
