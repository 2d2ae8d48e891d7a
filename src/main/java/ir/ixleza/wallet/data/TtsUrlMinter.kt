package ir.ixleza.wallet.data

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Mints signed, expiring URLs for voice clips rendered by the app's own server:
 * `<base>/api/v1/tts/clip?…&exp=<epoch s>&sig=<hex HMAC-SHA256 of the query before &sig=>`.
 * The server answers 400 for a bad request, 401 for an expired link and 403 for a bad signature.
 */
object TtsUrlMinter {
    private const val KEY = "ixleza-tts-signing-key-v1"
    private const val TTL_SECONDS = 300L

    fun mint(amount: Long, action: String, voice: String): String =
        signed("clip", "amount=$amount&action=$action&voice=$voice")

    fun mintDate(y: Int, m: Int, d: Int, voice: String): String =
        signed("date", "y=$y&m=$m&d=$d&voice=$voice")

    /** First 16 hex characters of the SHA-256 of [s]: the cache file name of a clip. */
    fun hash16(s: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).take(16)

    private fun signed(kind: String, params: String): String {
        val query = "$params&exp=${System.currentTimeMillis() / 1000 + TTL_SECONDS}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256")) }
        return "${ServerConfig.baseUrl()}/api/v1/tts/$kind?$query&sig=${hex(mac.doFinal(query.toByteArray()))}"
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
