/*
 * Formats wallet data for Persian display. Digits are converted between Latin and Persian forms,
 * Rial amounts are divided by ten to give Toman and then grouped or spelled out in words, and ISO
 * instants are shown in Tehran time as Jalali dates. Most date helpers follow the same path:
 * parse() builds a ZonedDateTime, gregorianToJalali maps its calendar fields, and text is built
 * with Latin digits before fa() converts them. Each helper that takes an ISO string returns a
 * fallback on bad input (truncated raw text, an empty string, false or another helper's output)
 * instead of throwing. The object keeps no mutable state; only the today and time-ago helpers read
 * the system clock.
 */
package ir.ixleza.wallet.ui

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

/**
 * Persian / Jalali formatting helpers. Everything user-facing is Persian:
 * Persian numerals (۰-۹), the Hejri-Shamsi (Jalali) calendar, and Toman
 * (amounts internally are Rials; 1 Toman = 10 Rials).
 */
object Fmt {

    /**
     * Indexed by digit value, so faDigits[7] is '۷'; fa() looks digits up here and en() searches
     * it in reverse.
     */
    private val faDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

    /** Convert Latin digits to Persian digits. */
    fun fa(s: String): String {
        val sb = StringBuilder(s.length)
        for (ch in s) {
            // ch - '0' gives the digit's value as an Int, e.g. '7' → 7 → '۷'; any other character,
            // including separators and a leading '-', passes through unchanged.
            sb.append(if (ch in '0'..'9') faDigits[ch - '0'] else ch)
        }
        return sb.toString()
    }

    fun fa(n: Long): String = fa(n.toString())
    fun fa(n: Int): String = fa(n.toString())

    /** Convert Persian/Arabic digits to Latin digits. */
    fun en(s: String): String {
        val latin = "0123456789"
        return buildString {
            for (ch in s) {
                // Persian digits are checked first, then Arabic-Indic digits, which are different
                // code points; a character that is neither is copied as is.
                val i = faDigits.indexOf(ch)
                val j = "٠١٢٣٤٥٦٧٨٩".indexOf(ch)
                append(
                    when {
                        // latin['0' - '0'] is latin[0], i.e. '0', so adding i gives the Latin
                        // digit, e.g. '۵' (i = 5) → '5'.
                        i >= 0 -> latin['0' - '0'] + i
                        j >= 0 -> ('0' + j)
                        else -> ch
                    },
                )
            }
        }
    }

    /** Group a number with ٬ separators, Persian digits. */
    fun group(n: Long): String {
        // Handled up front because the loop below emits nothing when v is zero.
        if (n == 0L) return "۰"
        val neg = n < 0
        var v = kotlin.math.abs(n)
        val raw = StringBuilder()
        var i = 0
        // Digits are collected least significant first, with a separator after every third digit
        // only if more remain. For 1234567 this gives "765٬432٬1", which is reversed to
        // "1٬234٬567" and then converted to Persian digits.
        while (v > 0) {
            raw.append(('0' + (v % 10).toInt()))
            v /= 10
            i++
            if (i % 3 == 0 && v > 0) raw.append('٬')
        }
        // The minus sign is appended last so that it ends up in front after the reverse; it is the
        // typographic '−', not ASCII '-'.
        if (neg) raw.append('−')
        return fa(raw.reverse().toString())
    }

    /** Rial string → Toman Persian string with grouping, e.g. "1235000" → "۱۲۳٬۵۰۰". */
    fun toman(rial: String?): String {
        // A null or non-numeric string becomes 0 and is shown as "۰".
        val r = (rial ?: "0").toLongOrNull() ?: 0L
        // Integer division drops the last Rial digit, e.g. "1235005" → 123500 → "۱۲۳٬۵۰۰".
        val t = r / 10
        return group(t)
    }

    fun tomanOf(rial: Long): String = group(rial / 10)
    /**
     * Unlike toman, rialOf groups the Rial value as given, without dividing by ten.
     */
    fun rialOf(rial: String?): String = group((rial?.toLongOrNull()) ?: 0L)

    /**
     * The fraction is clamped to 0..1 before scaling, and the result is truncated, not rounded:
     * 0.456 → 45.6 → 45 → "۴۵٪".
     */
    fun pctFa(fraction: Float): String = fa((fraction.coerceIn(0f, 1f) * 100).toInt()) + "٪"
    /**
     * Divides by 10^6, not 2^20. The "#.#" pattern keeps at most one decimal and omits a zero one,
     * e.g. 3_000_000 → "3". US symbols fix the decimal point as '.' before fa() converts the
     * digits.
     */
    fun mbFa(bytes: Long): String =
        fa(DecimalFormat("#.#", DecimalFormatSymbols(Locale.US)).format(bytes / 1_000_000.0))

    fun phonePretty(phone: String?): String {
        // Persian and Arabic digits are normalised and everything else is dropped first, so input
        // written in either script or with spaces can still reach 11 digits.
        val s = en(phone ?: "").filter { it.isDigit() }
        // Exactly 11 digits are split 4-3-4, e.g. "09121234567" → "0912 123 4567" in Persian
        // digits; any other input is returned with its digits converted.
        return if (s.length == 11) {
            fa("${s.take(4)} ${s.substring(4, 7)} ${s.substring(7)}")
        } else fa(phone ?: "")
    }

    // ---------- Numbers(s) to Persian word form ----------

    private val yakan = arrayOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val teen = arrayOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    private val dahgan = arrayOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val sadgan = arrayOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    private val scaleName = arrayOf("", "هزار", "میلیون", "میلیارد")

    /**
     * Spells 1..999 as a hundreds word followed by the remainder, joined with " و ", e.g. 305 →
     * "سیصد و پنج". Zero yields an empty string, which wordsFa avoids by skipping zero groups.
     */
    private fun threeDigit(n: Int): String {
        val sb = StringBuilder()
        val h = n / 100
        val r = n % 100
        if (h > 0) sb.append(sadgan[h])
        if (r != 0) {
            // The remainder falls into one of three bands: 1–9 uses yakan, 10–19 uses teen[r -
            // 10], and 20–99 uses the tens word plus an optional unit, e.g. 42 → "چهل و دو".
            if (r < 10) {
                if (sb.isNotEmpty()) sb.append(" و ")
                sb.append(yakan[r])
            } else if (r < 20) {
                if (sb.isNotEmpty()) sb.append(" و ")
                sb.append(teen[r - 10])
            } else {
                if (sb.isNotEmpty()) sb.append(" و ")
                sb.append(dahgan[r / 10])
                if (r % 10 > 0) {
                    sb.append(" و ")
                    sb.append(yakan[r % 10])
                }
            }
        }
        return sb.toString()
    }

    /** Spell a number in Persian words, e.g. 1235 → "یک هزار و دویست و سی و پنج". */
    fun wordsFa(n: Long): String {
        // Zero needs its own case because the grouping loop produces no groups for it.
        if (n == 0L) return "صفر"
        if (n < 0) return "منفی " + wordsFa(-n)
        // split into 3-digit groups from the right
        val groups = ArrayList<Int>()
        var v = n
        // groups[i] holds the i-th three-digit block from the right, so i is also the index into
        // scaleName (0 units, 1 هزار, 2 میلیون, 3 میلیارد).
        while (v > 0) {
            groups += (v % 1000).toInt()
            v /= 1000
        }
        val parts = ArrayList<String>()
        for (i in groups.indices.reversed()) {
            val g = groups[i]
            if (g == 0) continue
            // threeDigit(1) returns "یک", so 1000 reads "یک هزار", with the "one" kept.
            val s = threeDigit(g) + if (i > 0) " " + scaleName[i] else ""
            parts += s
        }
        // Non-zero blocks are joined with " و ", e.g. 1235 → [235, 1] → "یک هزار و دویست و سی و
        // پنج".
        return parts.joinToString(" و ")
    }

    /** Rial → Toman expressed fully in Persian words, followed by "تومان". */
    fun tomanWords(rial: String?): String {
        val r = (rial ?: "0").toLongOrNull() ?: 0L
        // Uses the same truncating division by ten as toman(); null or invalid input gives "صفر
        // تومان".
        return wordsFa(r / 10) + " تومان"
    }

    // ---------- Jalali calendar ----------

    private val jalaliMonths = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )
    /**
     * Sunday-first so that DayOfWeek.value % 7 indexes it directly: MONDAY (1) → "دوشنبه",
     * SATURDAY (6) → "شنبه", SUNDAY (7) → 0 → "یکشنبه".
     */
    private val weekDaysFa = arrayOf("یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")

    /** Gregorian y/m/d → Jalali Triple(y, m, d). */
    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        // Cumulative days before each Gregorian month in a common year; gm must be 1..12.
        val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        var jy: Int
        // The year is advanced past February so that the leap-day terms count the current year's
        // 29 February only for dates after it.
        var gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1]
        jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += ((days - 1) / 365)
            days = (days - 1) % 365
        }
        // The first six Jalali months have 31 days (6 × 31 = 186) and the rest have 30, so days =
        // 200 gives month 7 + 14 / 30 = 7 and day 1 + 14 = 15.
        val jm = if (days < 186) 1 + (days / 31) else 7 + ((days - 186) / 30)
        val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return Triple(jy, jm, jd)
    }

    /**
     * Instant.parse needs a full ISO-8601 instant with an offset or 'Z'; null becomes "", which
     * fails, and runCatching turns every failure into null. The Tehran zone decides which calendar
     * day an instant falls on.
     */
    private fun parse(iso: String?): ZonedDateTime? = runCatching {
        val inst = Instant.parse(iso ?: "")
        inst.atZone(ZoneId.of("Asia/Tehran"))
    }.getOrNull()

    fun jalaliDate(iso: String?): String {
        // Fallback keeps the first ten characters of the raw text, the date part of an ISO string.
        val z = parse(iso) ?: return (iso ?: "").take(10)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        // Zero-padded 24-hour HH:mm is built with Latin digits so that padStart's '0' is converted
        // by fa() afterwards.
        val time = "${z.hour.toString().padStart(2, '0')}:${z.minute.toString().padStart(2, '0')}"
        return "${fa(jd)} ${jalaliMonths[jm - 1]} ${fa(jy)}، ${fa(time)}"
    }

    fun jalaliDateOnly(iso: String?): String {
        val z = parse(iso) ?: return (iso ?: "").take(10)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        return "${fa(jd)} ${jalaliMonths[jm - 1]} ${fa(jy)}"
    }

    fun jalaliShort(iso: String?): String {
        // The fallback keeps 16 characters, enough for the date plus the hour and minute of an ISO
        // string.
        val z = parse(iso) ?: return (iso ?: "").take(16)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        val time = "${z.hour.toString().padStart(2, '0')}:${z.minute.toString().padStart(2, '0')}"
        return "${fa(jy)}/${fa(jm)}/${fa(jd)}، ${fa(time)}"
    }

    /** Fully numeric Jalali date, e.g. "1405/01/02" – zero-padded, Persian digits. */
    fun jalaliNumeric(iso: String?): String {
        val z = parse(iso) ?: return (iso ?: "").take(10)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        val y = jy.toString()
        // Padding happens before fa() for the same reason, so month 1 becomes "01" → "۰۱".
        val m = jm.toString().padStart(2, '0')
        val d = jd.toString().padStart(2, '0')
        return fa("$y/$m/$d")
    }

    /** Full Jalali datetime with weekday, e.g. "۱۴۰۵ فروردین ۲, چهارشنبه ساعت ۱۴:۳۰". */
    fun jalaliFull(iso: String?): String {
        // An unparseable value falls through to jalaliShort, which then returns its 16-character
        // truncation.
        val z = parse(iso) ?: return jalaliShort(iso)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        // ZonedDateTime.dayOfWeek is java.time: MON=1..SUN=7; map to weekDaysFa (sunday-first).
        val wd = weekDaysFa[z.dayOfWeek.value % 7]
        val time = "${z.hour.toString().padStart(2, '0')}:${z.minute.toString().padStart(2, '0')}"
        return "${fa(jy)} ${jalaliMonths[jm - 1]} ${fa(jd)}, $wd ساعت ${fa(time)}"
    }

    /** Date with the day as an ordinal word, e.g. "دوم فروردین ۱۴۰۵". */
    fun jalaliWords(iso: String?): String {
        val z = parse(iso) ?: return jalaliDateOnly(iso)
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        return "${dayWord(jd)} ${jalaliMonths[jm - 1]} ${fa(jy)}"
    }

    /**
     * Ordinal words for days 1..31: 21–29 recurse on d - 20, e.g. 23 → "بیست و سوم"; 30 and 31
     * have exact branches, and any other value is shown as Persian digits.
     */
    private fun dayWord(d: Int): String = when (d) {
        1 -> "اول"; 2 -> "دوم"; 3 -> "سوم"; 4 -> "چهارم"; 5 -> "پنجم"; 6 -> "ششم"; 7 -> "هفتم"
        8 -> "هشتم"; 9 -> "نهم"; 10 -> "دهم"; 11 -> "یازدهم"; 12 -> "دوازدهم"; 13 -> "سیزدهم"
        14 -> "چهاردهم"; 15 -> "پانزدهم"; 16 -> "شانزدهم"; 17 -> "هفدهم"; 18 -> "هجدهم"
        19 -> "نوزدهم"; 20 -> "بیستم"
        30 -> "سی\u200cام"
        in 21..29 -> "بیست و ${dayWord(d - 20)}"
        31 -> "سی و یکم"
        else -> fa(d)
    }

    /** Jalali month and year of the given date, e.g. "فروردین ۱۴۰۵". */
    fun jalaliMonthYear(iso: String?): String {
        // Unlike the other date helpers, an unparseable value gives "" rather than raw text.
        val z = parse(iso) ?: return ""
        val (jy, jm, _) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        return "${jalaliMonths[jm - 1]} ${fa(jy)}"
    }

    /**
     * Returns today's Tehran calendar date; each call reads the clock again.
     */
    private fun startOfTodayTehran(): LocalDate =
        Instant.now().atZone(ZoneId.of("Asia/Tehran")).toLocalDate()

    fun jalaliTodayFull(): String {
        val z = Instant.now().atZone(ZoneId.of("Asia/Tehran"))
        val (jy, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        val wd = weekDaysFa[z.dayOfWeek.value % 7]
        return "$wd ${fa(jd)} ${jalaliMonths[jm - 1]} ${fa(jy)}"
    }

    /** Today's Jalali date as Triple(year, month, day). */
    fun jalaliToday(): Triple<Int, Int, Int> {
        val z = Instant.now().atZone(ZoneId.of("Asia/Tehran"))
        return gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
    }

    /** "امروز دوم فروردین سال یک هزار و چهارصد و پنج" – plain-Persian sentence long form. */
    fun jalaliTodaySentence(): String {
        // The year is spelled with wordsFa, e.g. 1405 → "یک هزار و چهارصد و پنج".
        val (jy, jm, jd) = jalaliToday()
        // "1405 → یک هزار و چهارصد و پنج" style
        val yearWords = wordsFa(jy.toLong())
        return "امروز ${dayWord(jd)} ${jalaliMonths[jm - 1]} سال $yearWords"
    }

    fun isToday(iso: String?): Boolean {
        val z = parse(iso) ?: return false
        // Both sides are Tehran local dates, so 2024-01-01T21:00Z (00:30 on 2 January in Tehran)
        // counts as 2 January.
        return z.toLocalDate() == startOfTodayTehran()
    }

    fun isYesterday(iso: String?): Boolean {
        val z = parse(iso) ?: return false
        return z.toLocalDate() == startOfTodayTehran().minusDays(1)
    }

    /**
     * The same string is parsed again inside isToday and isYesterday; the prefix is checked in
     * that order.
     */
    fun dayHeader(iso: String?): String {
        val z = parse(iso) ?: return ""
        val (_, jm, jd) = gregorianToJalali(z.year, z.monthValue, z.dayOfMonth)
        val wd = weekDaysFa[z.dayOfWeek.value % 7]
        val prefix = when {
            isToday(iso) -> "امروز، "
            isYesterday(iso) -> "دیروز، "
            else -> ""
        }
        return "$prefix$wd ${fa(jd)} ${jalaliMonths[jm - 1]}"
    }

    /** "yyyy-MM-dd" key for grouping by day (Gregorian date in Tehran time). */
    fun dayKey(iso: String?): String = parse(iso)?.toLocalDate()?.toString() ?: ""

    fun clockFa(iso: String?): String {
        val z = parse(iso) ?: return ""
        val t = "${z.hour.toString().padStart(2, '0')}:${z.minute.toString().padStart(2, '0')}"
        return "ساعت ${fa(t)}"
    }

    /** Relative "x time ago" in Persian, e.g. "۵ دقیقه پیش". */
    fun timeAgo(iso: String?): String {
        // Parsed as a bare Instant with no zone, because elapsed time does not depend on the time
        // zone.
        val inst = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return ""
        // Whole minutes, truncated; a future timestamp gives a negative count and so falls into
        // the first branch.
        val mins = (System.currentTimeMillis() - inst.toEpochMilli()) / 60_000
        return when {
            mins < 1 -> "لحظاتی پیش"
            mins < 60 -> "${fa(mins)} دقیقه پیش"
            // Hours and days are truncated, e.g. 150 minutes → "۲ ساعت پیش"; from 30 days on, the
            // plain Jalali date is shown instead.
            mins < 60 * 24 -> "${fa(mins / 60)} ساعت پیش"
            mins < 60 * 24 * 30 -> "${fa(mins / (60 * 24))} روز پیش"
            else -> jalaliDateOnly(iso)
        }
    }

    /** Card "KRNLxxxxyyyy" → "KRNL-xxxx-yyyy" for display. */
    fun prettyCard(c: String?): String {
        if (c.isNullOrBlank()) return "—"
        // Input is uppercased and "KRNL" is added only when missing, so "krnl12345678" and
        // "12345678" both become "KRNL12345678".
        val s = c.uppercase().let { if (it.startsWith("KRNL")) it else "KRNL$it" }
        // Only a 12-character result is dashed, e.g. "KRNL-1234-5678"; other lengths are returned
        // undashed.
        return if (s.length == 12) "KRNL-${s.substring(4, 8)}-${s.substring(8)}" else s
    }

    /** Grouped card string: "KRNL 1234 5678 9012" (KRNL once). */
    fun panGrouped(c: String?): String {
        if (c.isNullOrBlank()) return "KRNL •••• ••••"
        val s = c.uppercase().let { if (it.startsWith("KRNL")) it else "KRNL$it" }
        // The text after the prefix is cut into blocks of four, the last possibly shorter; "KRNL"
        // alone yields just "KRNL".
        return (listOf("KRNL") + s.substring(4).chunked(4)).joinToString(" ")
    }

    /** Strip a card to digits-and-letters only, uppercased. */
    fun compactCode(c: String?): String = (c ?: "").filter { it.isLetterOrDigit() }.uppercase()
}
