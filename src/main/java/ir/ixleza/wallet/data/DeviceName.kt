/*
 * Joins the capitalized manufacturer and model into one name, falling back to "Android" when both
 * are blank and cutting the result to 80 characters.
 */
package ir.ixleza.wallet.data

import android.os.Build
import java.util.Locale

/** Human-friendly Android device hint. */
object DeviceName {
    fun get(): String {
        val m = Build.MANUFACTURER?.trim()?.capitalizeWords() ?: ""
        val d = Build.MODEL?.trim() ?: ""
        val joined = listOf(m, d).filter { it.isNotBlank() }.joinToString(" ")
        if (joined.isBlank()) return "Android"
        return joined.take(80)
    }

    /**
     * Uppercases each space-separated word's first character, e.g. "google inc" becomes "Google
     * Inc".
     */
    private fun String.capitalizeWords(): String =
        split(" ").joinToString(" ") { w ->
            if (w.isNotEmpty()) w[0].toString().uppercase(Locale.ROOT) + w.substring(1) else w
        }
}
