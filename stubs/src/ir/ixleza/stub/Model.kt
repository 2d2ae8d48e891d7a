// Replacement backend server for tests and local runs; the real one can't be had.
// This file: the in-memory records, the ledger and small shared helpers (ids, crypto, formats).
package ir.ixleza.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class Wallet(val id: String, val cardNumber: String, val type: String, val opening: Long, var holderName: String) {
    var balance: Long = opening
}

internal class User(val id: String, val phone: String, var firstName: String, var lastName: String, val createdAt: String, val wallet: Wallet) {
    var pinHash: String? = null
    var pinFails = 0
    var pinLockedUntil = 0L
    var nationalCode: String? = null
    var fatherName: String? = null
    var birthDate: String? = null
    var identityVerifiedAt: String? = null
    var lastLoginAt: String? = null
    val inviteCode = randomAlnum(8)
    var referrerId: String? = null
    val devices = mutableSetOf<String>()
    val pushTokens = mutableSetOf<String>()
    val fullName get() = "$firstName $lastName".trim().ifEmpty { phone }
}

internal class Merchant(val id: String, val storeName: String, val category: String, val createdAt: String, val wallet: Wallet) {
    val code get() = wallet.cardNumber
    /** The user who runs the store; its sockets hear the store's payments. */
    var ownerId: String? = null
}

/** One ledger line of one wallet. [moves] is false for lines that only inform (the money never touched this wallet). */
internal class Entry(
    val id: String, val seq: Long, val walletId: String, val reference: String, val type: String,
    val amount: Long, val credit: Boolean, val moves: Boolean, val description: String, val createdAt: String,
) {
    var status = "PENDING"
    var completedAt: String? = null
    var balanceAfter: Long? = null
    var note: String? = null
    var payerCode: String? = null
    var payeeCode: String? = null
    var merchant: Merchant? = null
    var counterpartyName: String? = null
    var counterpartyCard: String? = null
    /** Direction on a statement: the real effect on the balance. */
    val effect get() = if (!moves) 0 else if (credit) 1 else -1
}

internal class ReceiptRec(
    val reference: String, val type: String, val rail: String, val amount: Long, val completedAt: String,
    val payerName: String?, val payerCode: String?, val payeeName: String?, val payeeCode: String?,
    val description: String?, val geo: Pair<String, String>?, val merchant: Merchant?, val sig: String,
)

internal class Notif(val id: String, val userId: String, val title: String, val body: String, val type: String, val createdAt: String, val data: String?) {
    var isRead = false
}

internal class TicketMsgRec(val id: String, val message: String, val isStaff: Boolean, val createdAt: String, val senderName: String)
internal class TicketRec(val id: String, val userId: String, val subject: String, val category: String, val createdAt: String) {
    var status = "OPEN"
    val messages = mutableListOf<TicketMsgRec>()
}

internal class VoucherRec(val id: String, val userId: String, val code: String, val value: Long, val title: String, val kind: String, val createdAt: String, val expiresAt: Long) {
    var usedAt: String? = null
    var usedTxnId: String? = null
    var usedMerchant: Merchant? = null
}

/** A bank-gateway payment waiting for its page to be opened: a plain top-up, or a family top-up for [targetId]. */
internal class GatewayPay(val id: String, val refId: String, val payerId: String, val targetId: String, val amount: Long, val note: String?, val entry: Entry) {
    var done = false
}

internal class Beneficiary(val id: String, val userId: String, val type: String, val nickname: String, val target: String) {
    var paymentCount = 0
    var lastPaidAt: String? = null
    var lastAmount: Long? = null
}

internal class Kyc(val phone: String, val stage: String, var step: Int, var token: String, var expiresAt: Long) {
    var nationalCode: String? = null
    var identity: Map<String, String>? = null
}

internal class Otp(val code: String, val sentAt: Long, val expiresAt: Long) {
    var tries = 0
    var used = false
    val live get() = !used && expiresAt > now()
}
internal class AccessTok(val userId: String, val sessionId: String, val expiresAt: Long)
internal class RefreshTok(val userId: String, val sessionId: String)
internal class InviteClick(val inviterId: String, val userAgent: String, val at: Long) { var used = false }

// ---------- helpers ----------

private val rng = SecureRandom()
internal const val CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
private val WEIGHTS = intArrayOf(1, 11, 25, 35, 13, 23, 7, 5)

internal fun now() = System.currentTimeMillis()
internal fun iso(ms: Long = now()): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.MILLIS).toString()
internal fun randomDigits(n: Int) = (1..n).map { '0' + rng.nextInt(10) }.joinToString("")
internal fun randomAlnum(n: Int) = (1..n).map { CHARSET[rng.nextInt(36)] }.joinToString("")
internal fun randomId(prefix: String) = prefix + "_" + randomAlnum(14).lowercase()
internal fun randomToken(): String = ByteArray(32).also(rng::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
internal fun randomBytes(n: Int) = ByteArray(n).also(rng::nextBytes)

internal fun hmac(key: ByteArray, data: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())
internal fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
internal fun sameText(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

/** A KRNL body of 8 characters whose weighted sum is 0 mod 36 (the app's PayCode.krnlChecksumValid). */
internal fun newPayBody(): String {
    val head = randomAlnum(7)
    val sum = head.withIndex().sumOf { (i, c) -> CHARSET.indexOf(c) * WEIGHTS[i] }
    // The last character has weight 29; 29 * 5 = 145 = 1 (mod 36), so 5 is its inverse.
    return head + CHARSET[((36 - sum % 36) * 5) % 36]
}

internal fun payBodyValid(body: String): Boolean {
    if (body.length != 8 && body.length != 9) return false
    var sum = 0
    body.forEachIndexed { i, ch ->
        val v = CHARSET.indexOf(ch)
        if (v < 0) return false
        sum += v * (if (i == body.length - 1) 29 else WEIGHTS[i])
    }
    return sum % 36 == 0
}

/** Persian/Arabic-Indic digits to ASCII. */
internal fun en(s: String) = s.map { c ->
    when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c }
}.joinToString("")

internal fun normPhone(raw: String?): String? = raw?.let { en(it).trim() }?.takeIf { it.matches(Regex("^09\\d{9}$")) }
internal fun maskPhone(p: String) = p.take(4) + "***" + p.takeLast(4)
internal fun formattedCard(card: String) = card.chunked(4).joinToString("-")

/** Iranian national code: check digit = s<2 ? s : 11-s with s = sum(d_i * (10-i)) mod 11. */
internal fun nationalCodeValid(c: String): Boolean {
    if (!c.matches(Regex("^\\d{10}$")) || c.all { it == c[0] }) return false
    val s = (0..8).sumOf { (c[it] - '0') * (10 - it) } % 11
    return (c[9] - '0') == (if (s < 2) s else 11 - s)
}

/** Jalali date typed by a user ("1370/5/12", "۱۳۷۰-۰۵-۱۲") to "1370/05/12", or null. */
internal fun normJalali(raw: String): String? {
    val p = en(raw).trim().split('/', '-', '.').map { it.trim() }
    if (p.size != 3 || p.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
    val (y, m, d) = p.map { it.toInt() }
    if (y !in 1200..1500 || m !in 1..12 || d !in 1..31) return null
    return "%04d/%02d/%02d".format(y, m, d)
}

private val TEHRAN = ZoneId.of("Asia/Tehran")
internal fun newReference(taken: (String) -> Boolean): String {
    val day = DateTimeFormatter.ofPattern("yyMMdd").format(Instant.now().atZone(TEHRAN))
    while (true) "TRN-$day-${randomDigits(6)}".let { if (!taken(it)) return it }
}

private val ONES = listOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
private val TEENS = listOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
private val TENS = listOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
private val HUNDREDS = listOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
private val SCALES = listOf("", " هزار", " میلیون", " میلیارد", " هزار میلیارد")

private fun words3(n: Int): String {
    val r = n % 100
    val tail = if (r in 10..19) listOf(TEENS[r - 10]) else listOf(TENS[r / 10], ONES[r % 10])
    return (listOf(HUNDREDS[n / 100]) + tail).filter { it.isNotEmpty() }.joinToString(" و ")
}

/** 12500 -> "دوازده هزار و پانصد". */
internal fun faWords(n: Long): String {
    if (n == 0L) return "صفر"
    val groups = generateSequence(n) { it / 1000 }.takeWhile { it > 0 }.map { (it % 1000).toInt() }.toList()
    return groups.withIndex().reversed().filter { it.value > 0 }
        .joinToString(" و ") { (i, g) -> if (i == 1 && g == 1) "هزار" else words3(g) + SCALES[i] }
}

/** Latin digits to Persian ones, as the feed's versionFa shows them. */
internal fun faDigits(s: String) = s.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
