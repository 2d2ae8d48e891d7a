package ir.ixleza.wallet.ui.components

import ir.ixleza.wallet.ui.Fmt

/**
 * استخراج کد پذیرنده از محتوای QR:
 *  - پارامتر ref= در URL → KRNL… یا K-…
 *  - مسیر /q/{code} یا /download/{code}
 *  - scheme ixleza:merchant:…
 *  - ixleza:user:… و شمارهٔ موبایل → رد
 *  - شناسهٔ دستی (KRNLxxxx / K-xxxx)
 */
object QrPayload {
    /**
     * Rejected and null both give null.
     */
    fun extract(raw: String): String? = (route(raw) as? QrRoute.Code)?.code

    /** تصمیم‌گیری مسیر + پیام خطای خوانا برای QR نامعتبر */
    fun route(raw: String): QrRoute? {
        // Order matters. A ref= parameter wins over a /q/ or /download/ path in the same URL.
        val s = Fmt.en(raw.trim())
        if (s.isEmpty()) return null
        // ref= در هر URL (query string)
        Regex("""[?&]ref=(KRNL[0-9A-Za-z]{8,9}|K-[0-9A-Za-z-]{2,31})""", RegexOption.IGNORE_CASE)
            .find(s)?.let { return QrRoute.Code(it.groupValues[1].uppercase()) }
        // مسیرهای /q/{code} یا /download/{code}
        Regex("""/(?:q|download)/([0-9A-Za-z\-]{6,16})/?$""", RegexOption.IGNORE_CASE)
            .find(s)?.let { return QrRoute.Code(it.groupValues[1].uppercase()) }
        val lower = s.lowercase()
        // scheme پذیرنده
        if (lower.startsWith("ixleza:merchant:")) {
            // Takes the text after the last colon, so "ixleza:merchant:ab" yields "AB". An empty
            // tail returns null, not Rejected.
            return clean(s.substringAfterLast(':')).takeIf { it.isNotBlank() }?.let { QrRoute.Code(it) }
        }
        // کیف کاربر — هرگز به عنوان مرچنت route نشود
        if (lower.startsWith("ixleza:user:")) {
            return QrRoute.Rejected("دریافت وجه از طریق QR فقط برای پذیرندگان کارنیلا فعال است")
        }
        if (s.matches(Regex("""^09\d{9}$"""))) {
            return QrRoute.Rejected("این QR شماره یک کاربر است — دریافت وجه فقط برای پذیرندگان فعال است")
        }
        // شناسهٔ دستی (KRNL… / K-…)
        val alnum = s.filter { !it.isWhitespace() && it != '-' }
        // Spaces and hyphens are dropped first, so "KRNL-1234-5678" matches as "KRNL12345678".
        if (alnum.matches(Regex("""^KRNL[0-9A-Za-z]{8,9}$""", RegexOption.IGNORE_CASE))) {
            return QrRoute.Code(alnum.uppercase())
        }
        // This match is case-sensitive on "K-", so "k-…" falls through to Rejected.
        if (s.matches(Regex("""^K-[0-9A-Za-z-]{2,31}$"""))) return QrRoute.Code(clean(s))
        return QrRoute.Rejected("این QR متعلق به کارنیلا نیست — کد QR پذیرنده را اسکن کنید")
    }

    /**
     * Only spaces and newlines are removed. Tabs and hyphens stay.
     */
    fun clean(code: String) = code.uppercase().replace(" ", "").replace("\n", "")
}
