/*
 * Cleans pasted pay codes down to an 8- or 9-character base-36 body, checks a weighted mod-36
 * checksum on that body, and formats it with a KRNL prefix and dashes. normalizePayBody does not
 * check the checksum, so callers validate separately.
 */
package ir.ixleza.wallet.ui.components

import ir.ixleza.wallet.ui.Fmt

/**
 * منطق کدپولی (weighted mod 36)
 */
object PayCode {
    private const val CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val WEIGHTS = intArrayOf(1, 11, 25, 35, 13, 23, 7, 5)
    private const val CHECK_WEIGHT = 29

    /** حذف پیشوند KRNL و نویز → body 8 یا 9 کاراکتر alnum */
    fun normalizePayBody(raw: String): String? {
        val s = Fmt.en(raw)
            .uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
        // پیشوند KRNL ممکن است تکرار شده باشد
        var body = s
        // Strips repeated prefixes, so "KRNLKRNL12345678" becomes "12345678".
        while (body.startsWith("KRNL")) body = body.removePrefix("KRNL")
        return if (body.matches(Regex("^[0-9A-Z]{8,9}$"))) body else null
    }

    /** 8 یا 9 کاراکتر base36 + چک‌سام */
    fun isValidPayCode(body: String): Boolean = krnlChecksumValid(body)

    fun krnlChecksumValid(body: String): Boolean {
        if (body.length != 8 && body.length != 9) return false
        var sum = 0
        body.forEachIndexed { i, ch ->
            val v = CHARSET.indexOf(ch)
            // Only uppercase letters are in CHARSET, so a lowercase body fails here.
            if (v < 0) return false
            // The last character always takes weight 29. For 8 characters, index 7 replaces
            // WEIGHTS[7]. For example, "00000001" sums to 29, which is not divisible by 36, so it
            // is invalid.
            val w = if (i == body.length - 1) CHECK_WEIGHT else WEIGHTS[i]
            sum += v * w
        }
        return sum % 36 == 0
    }

    /** KRNL-1234-5678 یا KRNL-1234-5678-C */
    fun prettyPayCode(body: String): String = when (body.length) {
        // "12345678" becomes "KRNL-1234-5678".
        8 -> "KRNL-${body.substring(0, 4)}-${body.substring(4)}"
        9 -> "KRNL-${body.substring(0, 4)}-${body.substring(4, 8)}-${body[8]}"
        else -> if (body.startsWith("KRNL")) body else "KRNL$body"
    }
}
