/*
 * Lazily builds one SoundPool that holds the beep sample and plays it on request. ensure must run
 * first, and play stays silent until loading completes.
 */
package ir.ixleza.wallet.data

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import ir.ixleza.wallet.R

/** Plays a short beep sound. */
object IxlezaBeep {
    @Volatile private var loaded = false
    private var pool: SoundPool? = null
    @Volatile private var soundId = 0
    private val lock = Any()

    fun ensure(ctx: Context) {
        synchronized(lock) {
            // Repeat calls return early, so only one pool is ever built.
            if (pool != null) return
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build()
            // Status 0 means the sample decoded. The callback runs on another thread, so loaded is
            // volatile.
            soundPool.setOnLoadCompleteListener { _, _, status -> if (status == 0) loaded = true }
            soundId = soundPool.load(ctx.applicationContext, R.raw.ixleza_beep, 1)
            pool = soundPool
        }
    }

    fun play() { if (loaded) try { pool?.play(soundId, 1f, 1f, 1, 0, 1f) } catch (_: Exception) {} }
}
