package ir.ixleza.wallet.ui.components

import ir.ixleza.wallet.ui.Fmt

/**
 * A whole number in the text that is not a duration: "۱۵ دقیقه" in a lockout message is the lock
 * time, not an attempt count. The lookbehind and the \d in the lookahead stop a match inside a
 * longer number.
 */
private val AttemptsNumber = Regex("""(?<!\d)(\d+)(?!\d|\s*(?:دقیقه|ثانیه|ساعت|min|sec|hour))""", RegexOption.IGNORE_CASE)

/**
 * The remaining PIN attempts the server states in its error text, e.g. "رمز اشتباه است — ۳ تلاش
 * دیگر باقی مانده" gives 3. Persian, Arabic and Latin digits are read alike. Null when the text
 * carries no count.
 */
fun pinRemainingAttempts(message: String): Int? =
    AttemptsNumber.find(Fmt.en(message))?.groupValues?.get(1)?.toIntOrNull()
