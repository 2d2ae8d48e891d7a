package ir.ixleza.wallet.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Tiny singleton that speaks Persian text. */
object TtsSpeaker {
    @Volatile private var tts: TextToSpeech? = null
    @Volatile private var ready = false

    fun ensure(ctx: Context) {
        // Only the first call creates an engine; a failed init is never retried.
        if (tts != null) return
        try {
            // The listener runs later; application context keeps no Activity alive.
            tts = TextToSpeech(ctx.applicationContext) { status ->
                ready = try {
                    // The callback may fire before tts is assigned, so null counts as not ready.
                    val engine = tts
                    if (status == TextToSpeech.SUCCESS && engine != null) {
                        // Try Persian first, fall back to English.
                        val fa = engine.setLanguage(Locale("fa"))
                        // Any other result counts as success, not only LANG_AVAILABLE.
                        if (fa == TextToSpeech.LANG_MISSING_DATA || fa == TextToSpeech.LANG_NOT_SUPPORTED) {
                            val en = engine.setLanguage(Locale("en"))
                            en != TextToSpeech.LANG_MISSING_DATA && en != TextToSpeech.LANG_NOT_SUPPORTED
                        } else true
                    } else false
                } catch (_: Exception) {
                    false
                }
            }
        } catch (_: Exception) {
            ready = false
        }
    }

    /**
     * Speak [text] now. No-op silently if the engine/language isn't available.
     */
    fun speak(ctx: Context, text: String) {
        ensure(ctx)
        val engine = tts ?: return
        // Calls made before init finishes are dropped, not queued.
        if (!ready) return
        try {
            // QUEUE_FLUSH cuts off any utterance that is still playing.
            @Suppress("DEPRECATION")
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ixleza_payment_voice")
        } catch (_: Exception) {
            // Silent.
        }
    }

    /**
     * Returns true only if TTS was ready and [text] was handed to the engine —
     * callers use this to decide whether to fall back to something else.
     */
    fun speakChecked(ctx: Context, text: String): Boolean {
        ensure(ctx)
        val engine = tts ?: return false
        if (!ready) return false
        return try {
            // Same flush behavior as speak; only the return value differs.
            @Suppress("DEPRECATION")
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ixleza_payment_voice")
            true
        } catch (_: Exception) {
            false
        }
    }
}
