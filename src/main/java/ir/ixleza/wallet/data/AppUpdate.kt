/*
 * Decides whether the installed build must be locked behind a forced update, posts a one-time
 * new-version notification, and downloads and hands over a replacement APK. Both
 * checkForForceUpdate and notifyIfOutdated go through fetchLatestRelease, which merges the wallet
 * API answer with the public endpoint and records lastLatest as a side effect. The gate result and
 * its timestamp live in process-wide fields, so a call inside the cache window returns the earlier
 * answer without touching the network. Installing is a three-step sequence: canInstallUpdates (or
 * openUnknownAppsSetting), then downloadUpdateApk, then launchInstall with the file it returned.
 */
package ir.ixleza.wallet.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import ir.ixleza.wallet.ui.Fmt
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Update gate + "new version available" notification + in-app APK download and install.
 *
 * Release metadata comes from two sources: the wallet API's `appRelease()` call and the public
 * `/api/v1/public/app-release` endpoint; whichever reports the higher versionCode wins.
 * Silent fallback: any network/parse error leaves the LAST applied gate in place.
 */
object AppUpdate {
    private const val TAG = "IxlezaUpdate"

    /** Re-check at most this often (per process). */
    private const val CACHE_TTL_MS = 20 * 60_000L   // 20 min

    /** Fallback origin for the APK download. */
    const val FALLBACK_LANE_BASE = "https://updates.example"
    /** Smallest file size accepted as a downloaded APK. */
    private const val MIN_PLAUSIBLE_APK = 1_000_000L

    /**
     * One client serves both the feed request and the APK downloads; OkHttp applies the read
     * timeout to each read, not to the whole transfer, so a slow but steady download is not cut
     * off after 15 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Last latest-release we fetched across all sources, regardless of whether it actually beats
     * the installed version - deliberately NOT derived from [lastGate], whose null can't tell
     * "already up to date" apart from "feed unreachable".
     */
    var lastLatest: AppReleaseData? = null
        private set

    /**
     * elapsedRealtime of the last feed answer that produced a gate decision; 0 means none yet,
     * which disables the cache shortcut in checkForForceUpdate.
     */
    private var lastOkAt = 0L
    /**
     * Gate from that answer; null both before any answer and when up to date, and returned
     * unchanged whenever a later check fails.
     */
    private var lastGate: AppReleaseData? = null

    /** The installed versionCode, or 0 when it can't be read. */
    fun installedVersionCode(ctx: Context): Int = try {
        // The long versionCode is narrowed to Int; any lookup failure yields 0, which is below
        // every positive feed versionCode and therefore gates.
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()
    } catch (_: Exception) { 0 }

    /**
     * Returns the [AppReleaseData] to FORCE (show the blocking lock page), or null when the installed
     * build is at/above the latest feed entry / the feed is unreachable on first launch. Caches briefly.
     */
    suspend fun checkForForceUpdate(ctx: Context, force: Boolean = false): AppReleaseData? {
        val now = SystemClock.elapsedRealtime()
        // Example: lastOkAt 100000 ms and now 1300000 ms differ by 1200000, which equals the
        // 20-minute TTL and is not below it, so a fresh fetch runs; one millisecond earlier the
        // cached gate would be returned.
        if (!force && lastOkAt > 0 && now - lastOkAt < CACHE_TTL_MS) return lastGate
        try {
            val rel = fetchLatestRelease(ctx)
            if (rel == null) {
                // Both sources unreachable - keep the previous gate (silent fallback, never forces on a glitch).
                Log.w(TAG, "no app-release feed answered — gate=${lastGate != null}")
                return lastGate
            }
            val installed = installedVersionCode(ctx)
            // Gate only when installed is STRICTLY below the feed's versionCode.
            val gate = if (installed < rel.versionCode) rel else null
            // The timestamp is taken only after a feed answered, so failures never extend the
            // cache window and the next call retries at once.
            lastOkAt = SystemClock.elapsedRealtime()
            lastGate = gate
            Log.i(TAG, "release=${rel.version}/code=${rel.versionCode} installed=$installed gate=${gate != null}")
            return gate
        } catch (e: Exception) {
            Log.w(TAG, "app-release check failed", e)
        }
        return lastGate   // unchanged on any error
    }

    /**
     * Fetches the latest release from both sources and returns whichever is newest by versionCode,
     * so a new version is detected even when one of the two is briefly stale/broken.
     */
    suspend fun fetchLatestRelease(ctx: Context): AppReleaseData? = withContext(Dispatchers.IO) {
        // Source 1 seeds best; source 2 replaces it only with a strictly higher code, so on a tie
        // the wallet API entry is kept.
        var best: AppReleaseData? = null

        // Source 1: wallet API appRelease(), ignored when it carries no versionCode.
        try {
            // Any outcome other than Ok, or an Ok whose versionCode is 0 or below, leaves best
            // null.
            val outcome = callApi { ServiceLocator.api.appRelease() }
            (outcome as? ApiOutcome.Ok)?.data?.takeIf { it.versionCode > 0 }?.let { best = it }
        } catch (e: Exception) {
            Log.w(TAG, "wallet-origin release feed failed", e)
        }

        // Source 2: the public app-release endpoint; wins only with a higher versionCode.
        try {
            // Example: API code 40 and public 41 gives 41; with the API missing and the public
            // code 0, nothing is chosen because 0 is not above the default 0.
            fetchDownloadLaneRelease()?.let { if (it.versionCode > (best?.versionCode ?: 0)) best = it }
        } catch (e: Exception) {
            Log.w(TAG, "download-lane release feed failed", e)
        }

        // lastLatest is overwritten only when some source answered, so a failed round keeps the
        // previous value.
        best?.let { lastLatest = it }
        return@withContext best
    }

    /**
     * Reads `GET /api/v1/public/app-release` and maps its `data` object to [AppReleaseData];
     * null on a non-2xx answer, an empty body or a missing `data` object.
     */
    private fun fetchDownloadLaneRelease(): AppReleaseData? {
        // Blocking execute; it runs on the IO dispatcher because its only caller is inside
        // fetchLatestRelease's withContext.
        val req = Request.Builder().url("https://updates.example/api/v1/public/app-release").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            // A missing versionCode reads as 0 through optInt, and fetchLatestRelease never
            // prefers such an entry.
            val d = JSONObject(body).optJSONObject("data") ?: return null
            val notes = ArrayList<String>()
            d.optJSONArray("notes")?.let { arr -> for (i in 0 until arr.length()) notes.add(arr.optString(i)) }
            // A blank apkPath falls back to a default download path; a blank releasedAt becomes
            // null, so releaseDateFa then returns null.
            return AppReleaseData(
                version = d.optString("version"),
                versionCode = d.optInt("versionCode"),
                versionFa = d.optString("versionFa"),
                minSupportedVersionCode = d.optInt("minSupportedVersionCode"),
                apkPath = d.optString("apkPath").ifBlank { "/download/ixleza.apk" },
                notes = notes,
                releasedAt = d.optString("releasedAt").ifBlank { null },
            )
        }
    }

    /**
     * Quiet "a new version is available" notification. Posted at most ONCE per released
     * versionCode (deduped via [Prefs.lastUpdateNotifCode]); the body carries the release date
     * when the feed has one. Best-effort: any error is only logged.
     */
    suspend fun notifyIfOutdated(ctx: Context) {
        try {
            val rel = fetchLatestRelease(ctx) ?: return       // null feed → say nothing (never guess)
            if (installedVersionCode(ctx) >= rel.versionCode) return              // already up to date
            if (Prefs.lastUpdateNotifCode == rel.versionCode) return              // already notified for this
            // The code is recorded before posting, so if notify throws, this version is not
            // announced again on later calls.
            Prefs.lastUpdateNotifCode = rel.versionCode

            // The prefix is empty when the release has no usable date, leaving the body to start
            // with the version text.
            val date = releaseDateFa(rel)?.let { "در تاریخ $it، " }.orEmpty()
            // The localized version label is preferred; the plain version string is used when it
            // is blank.
            val ver = rel.versionFa.ifBlank { rel.version }
            val body = "${date}نسخهٔ $ver کارنیلا با امکانات جدید منتشر شد. " +
                "لطفاً برای به‌روزرسانی، اعلان را باز کنید و دکمهٔ به‌روزرسانی را بزنید."

            SystemNotif.notify(
                ctx, SystemNotif.CH_UPDATES, "app-update", body, "نسخهٔ جدید کارنیلا"
            )
            Log.i(TAG, "update notification posted for ${rel.version}")
        } catch (e: Exception) {
            Log.w(TAG, "update notification failed", e)
        }
    }

    /** Publish date (Jalali) from the feed's releasedAt, or null. */
    fun releaseDateFa(rel: AppReleaseData): String? =
        rel.releasedAt?.let { Fmt.jalaliDateOnly(it) }?.takeIf { it.isNotBlank() }

    // ── In-app APK download + install ──

    /** Android 8+: the user must allow "install unknown apps" for THIS app before PackageInstaller prompts. */
    fun canInstallUpdates(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    /** Opens the OS "install unknown apps" page for this package. */
    fun openUnknownAppsSetting(ctx: Context): Boolean = try {
        // Returns true once the settings activity starts; FLAG_ACTIVITY_NEW_TASK lets a
        // non-Activity context launch it, and a missing settings screen is caught and reported as
        // false.
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (e: Exception) { Log.w(TAG, "unknown-sources settings unavailable", e); false }

    /**
     * Downloads the release APK to app-private cache (`cacheDir/updates/`) with progress, for the
     * force-update lock page. [onProgress] fires on this thread with (fraction 0..1, read, total);
     * total is -1 if the server omits Content-Length (then fraction stays 0).
     * Returns the staged File ready for [launchInstall]. Throws on a non-2xx / network / write error.
     * Sources, in order: [ServerConfig.baseUrl], then [FALLBACK_LANE_BASE], both with the feed's apkPath.
     */
    suspend fun downloadUpdateApk(
        ctx: Context,
        rel: AppReleaseData,
        onProgress: (fraction: Float, read: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Leading slashes are stripped so joining with a base yields exactly one; for example
        // "/download/x.apk" becomes "download/x.apk".
        val apkPath = rel.apkPath.trimStart('/').ifBlank { "download/ixleza.apk" }
        // Tried in order; the first successful download returns and later URLs are not contacted.
        val candidates = listOf(
            "${ServerConfig.baseUrl().trimEnd('/')}/$apkPath",
            "${FALLBACK_LANE_BASE}/$apkPath",
        )
        val outDir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // The name carries the versionCode, so repeated attempts for the same release write to the
        // same file.
        val out = File(outDir, "ixleza-update-${rel.versionCode}.apk")
        // Keep only the version being downloaded — drop older staged APKs so they don't
        // accumulate in cache. Never deletes the file we're about to write.
        outDir.listFiles()?.forEach { if (it != out) it.delete() }
        // Removes a partial file left by an earlier attempt for this same version before writing.
        if (out.exists()) out.delete()

        // Holds only the most recent failure; an exception that is not an IOException propagates
        // at once without trying the next URL.
        var lastError: IOException? = null
        for (url in candidates) {
            try {
                // Each attempt rewrites out from the start because outputStream truncates an
                // existing file.
                downloadTo(url, out, onProgress)
                Log.i(TAG, "update apk staged: ${out.length()} bytes from $url")
                return@withContext out
            } catch (e: IOException) {
                Log.w(TAG, "apk lane failed ($url): ${e.message}")
                lastError = e
            }
        }
        // Reached only when every candidate failed, and the thrown error is the last URL's
        // failure.
        throw lastError ?: IOException("دانلود آپدیت ممکن نشد")
    }

    private fun downloadTo(url: String, out: File, onProgress: (Float, Long, Long) -> Unit) {
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} برای $url")
            val body = resp.body ?: throw IOException("پاسخ خالی از سرور")
            val total = body.contentLength()                   // -1 when unknown (chunked / no header)
            out.outputStream().use { os ->
                val buf = ByteArray(64 * 1024)
                var read = 0L
                body.byteStream().use { ins ->
                    var n: Int
                    // read returns -1 at end of stream; each pass writes exactly the n bytes just
                    // read.
                    while (ins.read(buf).also { n = it } >= 0) {
                        os.write(buf, 0, n)
                        read += n
                        // Example: total 20000000 and read 5000000 give fraction 0.25; with total
                        // -1 the fraction stays 0 while read keeps growing.
                        onProgress(if (total > 0) read.toFloat() / total else 0f, read, total)
                    }
                }
            }
            // A truncated/empty/HTML error page isn't a release APK. Reject anything under a
            // conservative floor so we never hand PackageInstaller garbage.
            if (out.length() < MIN_PLAUSIBLE_APK)
                // The also block deletes the file while building the message, after its size has
                // already been read into the text.
                throw IOException("فایل دانلودشده معتبر نیست (حجم ${out.length()} بایت)".also { out.delete() })
            // Guard against an HTML error/landing page 200 from a proxy or a wrong URL: a real
            // release is a ZIP ("PK" header). Reject anything else up front with a clear message
            // instead of a cryptic PackageInstaller parse-error later.
            RandomAccessFile(out, "r").use { raf ->
                val m = ByteArray(2)
                // Reads the first two bytes from offset 0; a short file, or one not starting with
                // 0x50 0x4B, fails this check.
                raf.seek(0)
                // Example: an HTML page beginning with "<" fails here, and the file is deleted
                // before throwing, so no invalid APK is left staged.
                if (raf.read(m) != 2 || m[0] != 0x50.toByte() || m[1] != 0x4B.toByte()) {
                    raf.close()
                    out.delete()
                    throw IOException("فایل دانلودشده APK نیست")
                }
            }
        }
    }

    /**
     * Hands the staged APK to the system PackageInstaller, which shows the standard
     * "update this app?" prompt. Needs canInstallUpdates(); returns false if the intent
     * could not be started.
     */
    fun launchInstall(ctx: Context, apk: File): Boolean = try {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider"
        // whose paths cover cacheDir/updates; otherwise getUriForFile throws and false is
        // returned.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI without any
        // direct access to this app's cache.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (e: Exception) { Log.w(TAG, "install intent failed", e); false }
}
