package ir.ixleza.wallet.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

/**
 * Decorative "notification art": a notification body may carry a marker like
 * `[img:autumn1]` (or `[img:fall]`, `[img:https://…/pic.png]` for hosted art).
 * The key is mapped to a bitmap and the marker is stripped from any visible text
 * so it never renders literally.
 *
 *  - bundled: a key ("autumn1", "fall", …) resolved to a `drawable/notif_art_*`;
 *  - remote:  `[img:https://…/shiba.png]` → fetched once, cached, downsampled.
 * Unknown keys / failed fetches degrade to "no bitmap".
 */
object NotifArt {

    /** Marker keys → bundled drawable name. */
    private val bundled: Map<String, String> = mapOf(
        "autumn1" to "notif_art_autumn1",
        "autumn2" to "notif_art_autumn2",
        "autumn3" to "notif_art_autumn3",
        "fall" to "notif_art_autumn1", // alias
    )

    /** `[img:KEY]` and captures the key — key is a bundled name or an http(s) URL. */
    private val markerRegex = Regex("""\[img:([a-zA-Z0-9_\-./:]+)]""")

    /** Decoded art bitmaps (bundled and remote), keyed by marker key. */
    private val cache = LruCache<String, Bitmap>(12)

    /**
     * Text with all image markers removed + whitespace tidied (collapse the gap
     * the marker leaves), plus the keys it referenced.
     */
    data class Parsed(val cleanText: String, val images: List<String>)

    fun parse(raw: String): Parsed {
        val keys = mutableListOf<String>()
        val withoutArt = markerRegex.replace(raw) { match ->
            keys += match.groupValues[1]
            ""
        }
        // For example, "Hi [img:fall] there" leaves "Hi  there", which this turns into "Hi there".
        val clean = withoutArt.replace(Regex("""[ \t]{2,}"""), " ") // collapse runs of spaces/tabs
            .replace(Regex("""\n{3,}"""), "\n\n") // collapse runs of blank lines
            .trim()
        // distinct keeps the first occurrence of each key, in text order.
        return Parsed(clean, keys.distinct())
    }

    fun strip(raw: String): String = parse(raw).cleanText

    /** Bundled drawable resource id for a key, if it's a known bundled art. */
    fun resFor(key: String): Int? {
        val name = bundled[key] ?: return null
        // A missing class or field throws and becomes null, and an id of 0 is also treated as
        // absent.
        return runCatching { drawableIdByName(name).takeIf { it != 0 } }.getOrNull()
    }

    /**
     * Load the art referenced by [key] as a bitmap:
     * bundled (resolved by name, downsampled to fit [maxW]) or remote (http(s) URL,
     * downloaded once + cached). Null when unknown / offline / too large.
     */
    fun loadBitmap(ctx: Context, key: String, maxW: Int = 1024): Bitmap? {
        cache.get(key)?.let { return it } // also covers remote URLs already fetched
        val decoded = when {
            key.startsWith("http") -> downloadBitmap(key, maxW)
            else -> {
                val id = resFor(key) ?: return null
                // This pass reads only the bounds and allocates no pixels, and the decode returns
                // null here.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeResource(ctx.resources, id, opts)
                // Integer division floors the ratio, then it rounds down to a power of two: width
                // 7000 with maxW 1024 gives 6, so sample 4, about 1750 px wide.
                val sample = (opts.outWidth / maxW.coerceAtLeast(1)).let {
                    if (it < 2) 1 else Integer.highestOneBit(it)
                }
                BitmapFactory.decodeResource(ctx.resources, id, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } ?: return null
        // The cache holds at most 12 bitmaps, counted by entry rather than by size.
        cache.put(key, decoded)
        return decoded
    }

    /** Fetch and downsample a remote bitmap; null on any failure (offline, 404, decode). */
    private fun downloadBitmap(url: String, maxW: Int): Bitmap? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds, so connect and read each get 6 s.
            connectTimeout = 6000; readTimeout = 6000; instanceFollowRedirects = true
        }
        // This returns from downloadBitmap itself, because runCatching is inline.
        if (conn.responseCode !in 200..299) return null
        val bytes = conn.inputStream.use { it.readBytes() }
        if (bytes.size !in 1..4_000_000) return null // refuse empty or oversized payloads
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val sample = (opts.outWidth / maxW.coerceAtLeast(1)).let {
            if (it < 2) 1 else Integer.highestOneBit(it)
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /** Reflective R.drawable lookup by field name. */
    private fun drawableIdByName(name: String): Int {
        val drawable = Class.forName("ir.ixleza.wallet.R\$drawable")
        return drawable.getField(name).getInt(null)
    }
}
