package ir.ixleza.wallet.data

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import ir.ixleza.wallet.R
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TtsSpeaker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ixleza voice feedback — plays signed, server-rendered audio clips minted by [TtsUrlMinter],
 * falling back to the phone's own TTS when a clip cannot be fetched or played.
 *
 * All playback goes through one process-wide SERIAL queue, so announcements play one after the other.
 */
object TtsVoice {

    private const val TAG = "IxlezaTts"

    /** Bound the cache — one file per (amount, action, voice). */
    private const val CACHE_MAX_FILES = 64

    /** Largest amount (in toman) that can be voiced. */
    private const val MAX_AMOUNT = 9_999_999_999L

    /** Shortest plausible audio file; anything smaller is never cached or played. */
    private const val MIN_FILE_BYTES = 512L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    @Volatile private var pumping = false

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Under the lock, only one consumer coroutine is ever started. That single consumer is what
     * makes playback serial. The pumping flag is never reset, so the loop drains the queue for the
     * life of the process.
     */
    private fun ensurePump() {
        synchronized(this) {
            if (pumping) return
            pumping = true
            scope.launch {
                // The try sits inside the loop, so one failing job is logged and the loop
                // continues. A failed job does not stop later announcements.
                for (job in queue) try { job() } catch (e: Exception) { Log.w(TAG, "voice task failed", e) }
            }
        }
    }

    /** Fire-and-forget: never blocks the caller, never throws into the payment flow. */
    fun announce(ctx: Context, amountToman: Long, action: String) {
        // Negative amounts and amounts above MAX_AMOUNT are dropped silently, with no chime.
        if (amountToman !in 0..MAX_AMOUNT) return
        // The application context is captured because the job may run long after the caller's
        // screen is gone.
        val app = ctx.applicationContext
        // The voice is read now, so a later preference change does not alter announcements already
        // queued.
        val gender = Prefs.voiceGender
        ensurePump()
        // The channel is UNLIMITED, so trySend never suspends and the caller returns at once.
        queue.trySend {
            playKaching(app)
            speakAmount(app, amountToman, action, gender)
        }
    }

    /**
     * Speak today's Jalali date on the phone.
     *
     * [onResult] receives a Persian explanation when nothing played (`null` on success).
     */
    fun announceDate(ctx: Context, onResult: ((String?) -> Unit)? = null) {
        val app = ctx.applicationContext
        val gender = Prefs.voiceGender
        ensurePump()
        queue.trySend {
            // The date is computed when the job runs, not when it was queued.
            val (y, m, d) = Fmt.jalaliToday()
            val url = TtsUrlMinter.mintDate(y, m, d, gender)
            // The key includes the date and voice, so a new day never replays yesterday's clip.
            val h = TtsUrlMinter.hash16("date|$y-$m-$d|$gender")
            val err = speakCore(app, url, h) {
                deviceTtsFallbackSentence(app, Fmt.jalaliTodaySentence())
            }
            // The callback runs on the IO thread of the pump, not on Main.
            onResult?.invoke(err)
        }
    }

    /**
     * The "test" button: the chime, then the balance read aloud through the same [speakCore]
     * the payment call sites use.
     *
     * Returns a Persian explanation when nothing could be played; `null` on success.
     */
    fun testFlow(ctx: Context, onResult: (String?) -> Unit) {
        val app = ctx.applicationContext
        val gender = Prefs.voiceGender
        ensurePump()
        queue.trySend {
            // Prefer a fresh read, fall back to the last known balance.
            val balrial = when (val outcome = callApi { ServiceLocator.api.wallet() }) {
                is ApiOutcome.Ok -> outcome.data.balance.toLongOrNull()
                else -> null
            } ?: LiveWallet.balanceRial.value
            // Rial to toman.
            val amt = balrial?.let { it / 10L }?.coerceIn(0L, MAX_AMOUNT)
            playKaching(app)
            val err = if (amt == null) {
                if (deviceTtsFallbackSentence(
                        app,
                        "موجودی شما در دسترس نیست — اتصال اینترنت را بررسی کنید"
                    )
                ) null
                else "اتصال به سرور برقرار نشد؛ موجودی خوانده نشد"
            } else {
                // amt is already in toman. For example, a balance of 125,000 rial is voiced as
                // 12,500.
                val url = TtsUrlMinter.mint(amt, "balance", gender)
                val h = TtsUrlMinter.hash16("$amt|balance|$gender")
                speakCore(app, url, h) { deviceTtsFallbackAmount(app, amt, "balance") }
            }
            onResult(err)
        }
    }

    /** Plays the register chime and suspends until it has finished (or failed). */
    suspend fun playKaching(appCtx: Context) {
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    val mp = MediaPlayer.create(appCtx, R.raw.kaching)
                    // Every path resumes at most once, guarded by isActive, so the queued job
                    // always continues past the chime.
                    if (mp == null) { if (cont.isActive) cont.resume(false); return@suspendCancellableCoroutine }
                    mp.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    mp.setOnCompletionListener { it.release(); if (cont.isActive) cont.resume(true) }
                    mp.setOnErrorListener { p, _, _ -> p.release(); if (cont.isActive) cont.resume(false); true }
                    mp.start()
                    // The player is released on cancellation, in addition to the completion and
                    // error listeners.
                    cont.invokeOnCancellation { runCatching { mp.stop() }; runCatching { mp.release() } }
                } catch (e: Exception) {
                    Log.w(TAG, "kaching failed", e)
                    if (cont.isActive) cont.resume(false)
                }
            }
        }
    }

    /**
     * The shared tail the payment path ([speakAmount]) and the test button both end in: download the
     * signed clip (cache-first), play it, and — if the clip cannot play — hand the sentence to this
     * phone's own TTS.
     *
     * Returns a Persian explanation of what could NOT be played; `null` means something reached the
     * speaker.
     */
    private suspend fun speakCore(
        appCtx: Context,
        url: String,
        h: String,
        deviceFallback: () -> Boolean,
    ): String? {
        val dir = File(appCtx.cacheDir, "tts").apply { mkdirs() }
        val f = File(dir, "$h.mp3")
        // A cached file shorter than MIN_FILE_BYTES counts as missing and is downloaded again.
        if (!f.isFile || f.length() < MIN_FILE_BYTES) {
            // One retry only.
            var dl = download(url, f)
            if (dl != 200) dl = download(url, f)
            if (dl != 200) {
                // A working device voice turns any download failure into success (null). The
                // messages below apply only when both paths failed.
                if (deviceFallback()) return null
                return when (dl) {
                    -1 -> "سرویس صدا پاسخ نداد؛ دوباره امتحان کنید"
                    403 -> "خطای امضای سرویس صدا — کلیدها عوض شده\u200cاند"
                    400 -> "درخواست صدا نامعتبر بود (400)"
                    401 -> "لینک صدا منقضی شد — دوباره تلاش کنید"
                    else -> "سرویس صدا در دسترس نیست ($dl)"
                }
            }
            // Trimming runs only after a fresh download, not on a cache hit.
            trimCache(dir)
        }
        // A cached clip that fails to play still falls back to the device voice.
        return if (playFile(f)) null
        else if (deviceFallback()) null
        else "پخش صدا روی این گوشی ممکن نشد"
    }

    private suspend fun speakAmount(appCtx: Context, amount: Long, action: String, voice: String) {
        val url = TtsUrlMinter.mint(amount, action, voice)
        // The hash input carries the same values as the minted URL, so each amount, action and
        // voice gets its own cached file.
        val h = TtsUrlMinter.hash16("$amount|$action|$voice")
        speakCore(appCtx, url, h) { deviceTtsFallbackAmount(appCtx, amount, action) }
    }

    /** Returns the HTTP status (200 = success; -1 = network error or unusable body). */
    private fun download(url: String, dest: File): Int {
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                when {
                    resp.code == 403 -> { Log.e(TAG, "tts 403 — signature mismatch (core/sig bug?)"); return 403 }
                    !resp.isSuccessful -> return resp.code
                    else -> {
                        // Bodies under MIN_FILE_BYTES are rejected first. That also guarantees the
                        // three header bytes read below exist.
                        val bytes = resp.body?.bytes() ?: return -1
                        // Too short to be a real clip — never cache it.
                        if (bytes.size < MIN_FILE_BYTES) return -1
                        // Accept only an ID3 tag or an MPEG frame sync.
                        if (bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte() ||
                            (bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0)
                        ) { dest.writeBytes(bytes); return 200 }
                        // Nothing is written unless the header matched, so a rejected body never
                        // replaces the cache file.
                        return -1
                    }
                }
            }
        } catch (e: Exception) { Log.w(TAG, "tts download failed", e); -1 }
    }

    private fun trimCache(dir: File) {
        try {
            val files = dir.listFiles { p -> p.isFile } ?: return
            if (files.size <= CACHE_MAX_FILES) return
            // The oldest files are deleted first. For example, 70 files with a limit of 64 removes
            // the 6 least recently modified.
            files.sortedBy { it.lastModified() }.take(files.size - CACHE_MAX_FILES).forEach { it.delete() }
        } catch (e: Exception) { Log.w(TAG, "cache trim failed", e) }
    }

    private suspend fun playFile(f: File): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                mp.setDataSource(f.absolutePath)
                mp.setOnCompletionListener { it.release(); if (cont.isActive) cont.resume(true) }
                mp.setOnErrorListener { p, _, _ -> p.release(); if (cont.isActive) cont.resume(false); true }
                // prepare is synchronous and runs on Main.
                mp.prepare()
                mp.start()
                cont.invokeOnCancellation { runCatching { mp.stop() }; runCatching { mp.release() } }
            } catch (e: Exception) {
                Log.w(TAG, "playback failed", e)
                runCatching { mp.release() }
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    /**
     * Best-effort local speech of a ready sentence. Returns whether the device voice actually
     * accepted the sentence.
     */
    private fun deviceTtsFallbackSentence(appCtx: Context, sentence: String): Boolean =
        try { TtsSpeaker.speakChecked(appCtx, sentence) }
        catch (e: Exception) { Log.w(TAG, "device tts fallback failed", e); false }

    /**
     * Best-effort local speech — builds the sentence here (amount + action) since the signed path
     * could not run. Returns whether the device voice actually accepted the sentence.
     */
    private fun deviceTtsFallbackAmount(appCtx: Context, amount: Long, action: String): Boolean {
        if (action == "balance") {
            return deviceTtsFallbackSentence(
                appCtx,
                "موجودی شما ${Fmt.wordsFa(amount)} تومان است"
            )
        }
        // Any action other than deposit, withdraw or balance is voiced as a payment.
        val verb = when (action) { "deposit" -> "واریز"; "withdraw" -> "برداشت"; else -> "پرداخت" }
        return deviceTtsFallbackSentence(
            appCtx,
            "مبلغ ${Fmt.wordsFa(amount)} تومان $verb شد"
        )
    }
}
