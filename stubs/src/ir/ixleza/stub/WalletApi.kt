// Replacement backend server for tests and local runs; the real one can't be had.
// This file: wallet, payments, transactions and statements, top-ups through the fake gateway,
// family top-ups and beneficiaries.
package ir.ixleza.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

private const val P2P_OUT = "انتقال به "
private const val P2P_IN = "دریافت انتقال از "
private const val FAM_OUT = "واریز به حساب خانواده"
private const val FAM_IN = "افزایش اعتبار از خانواده"
private const val MIN_TOPUP_RIAL = 100_000L
private const val MAX_TOPUP_RIAL = 500_000_000L
private const val FAMILY_MIN_TOMAN = 10_000L
private const val FAMILY_MAX_TOMAN = 50_000_000L

/** Who a destination string pays: a store by its pay code, or a user by its card number. */
internal class Payee(val wallet: Wallet, val user: User?, val merchant: Merchant?) {
    val name get() = merchant?.storeName ?: user!!.fullName
}

internal fun StubServer.resolvePayee(raw: String): Payee {
    var body = en(raw).uppercase().filter { it in CHARSET }
    while (body.startsWith("KRNL")) body = body.removePrefix("KRNL")
    // Only codes that pass the pay-code checksum are ever issued, so anything else is simply unknown.
    val card = "KRNL$body".takeIf { payBodyValid(body) }
    merchants.values.firstOrNull { it.code == card }?.let { return Payee(it.wallet, null, it) }
    users.values.firstOrNull { it.wallet.cardNumber == card }?.let { return Payee(it.wallet, it, null) }
    fail(404, "PAYEE_NOT_FOUND", "پذیرنده‌ای با این کد پیدا نشد")
}

internal fun scanMerchantInfo(m: Merchant) = obj(
    "name" to m.storeName, "storeName" to m.storeName, "category" to m.category, "verified" to true, "code" to m.code, "dateJoined" to m.createdAt,
)

internal fun txnJson(e: Entry) = obj(
    "id" to e.id, "reference" to e.reference, "type" to e.type, "status" to e.status, "amount" to e.amount.toString(),
    "feeAmount" to "0", "totalAmount" to e.amount.toString(), "description" to e.description, "note" to e.note,
    "createdAt" to e.createdAt, "completedAt" to e.completedAt, "balanceAfter" to e.balanceAfter?.toString(),
    "entryDirection" to (if (e.credit) "CREDIT" else "DEBIT"), "payerCode" to e.payerCode, "payeeCode" to e.payeeCode,
    "merchant" to e.merchant?.let { obj("storeName" to it.storeName, "merchantCode" to it.code) },
)

/** The app's list buckets that are not server types are matched as the app defines them (TxnUi.filterBucket); coupons come as REFERRAL_VOUCHER. */
private fun matchesType(e: Entry, type: String?): Boolean {
    if (type == null) return true
    val p2p = (e.type == "PAYMENT" && e.description.startsWith(P2P_OUT)) || (e.type == "DEPOSIT" && e.description.startsWith(P2P_IN))
    return when (type) {
        "TRANSFER" -> p2p
        "REFERRAL_VOUCHER" -> e.type == "REFERRAL_VOUCHER" || e.type == "ACHIEVEMENT_COUPON"
        "OTHER" -> !p2p && e.type !in setOf("FAMILY_TOPUP", "PAYMENT", "DEPOSIT", "WITHDRAWAL", "REFERRAL_VOUCHER", "ACHIEVEMENT_COUPON")
        else -> e.type == type
    }
}

/** The user's ledger lines, oldest first. */
internal fun StubServer.ledgerOf(u: User, type: String? = null) = entries.filter { it.walletId == u.wallet.id && matchesType(it, type) }

private fun StubServer.entryOf(u: User, idOrRef: String) =
    entries.firstOrNull { it.walletId == u.wallet.id && (it.id == idOrRef || it.reference == idOrRef) }
        ?: fail(404, "TXN_NOT_FOUND", "تراکنش پیدا نشد")

private fun Call.amountRial(): Long {
    val a = long("amount") ?: invalid("مبلغ الزامی است")
    if (a <= 0) invalid("مبلغ باید بیشتر از صفر باشد")
    return a
}

private fun Call.geo(): Pair<String, String>? {
    val g = obj("geo") ?: return null
    val lat = (g["lat"] as? JsonPrimitive)?.doubleOrNull
    val lng = (g["lng"] as? JsonPrimitive)?.doubleOrNull
    if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) invalid("موقعیت مکانی نامعتبر است")
    return "%.6f".format(lat) to "%.6f".format(lng)
}

/** Returns the stored answer for a repeated Idempotency-Key, or runs [block] once and stores it. */
internal fun StubServer.once(c: Call, scope: String, fingerprint: String, block: () -> JsonObject): JsonObject {
    val key = c.header("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 128 } ?: invalid("هدر Idempotency-Key الزامی است")
    val slot = "${c.user.id}|$scope|$key"
    idempotent[slot]?.let { (fp, stored) ->
        if (fp != fingerprint) fail(409, "IDEMPOTENCY_CONFLICT", "این کلید پیش‌تر برای درخواست دیگری به کار رفته است")
        return JsonObject(stored + ("replayed" to JsonPrimitive(true)))
    }
    val result = block()
    idempotent[slot] = fingerprint to result
    return JsonObject(result + ("replayed" to JsonPrimitive(false)))
}

private fun StubServer.statementRows(u: User, type: String?): Pair<List<Entry>, Long> {
    val rows = ledgerOf(u, type)
    val first = rows.firstOrNull() ?: return rows to u.wallet.balance
    val before = entries.filter { it.walletId == u.wallet.id && it.seq < first.seq && it.status == "COMPLETED" }.sumOf { it.effect * it.amount }
    return rows to u.wallet.opening + before
}

private fun statementTxn(e: Entry, own: String) = obj(
    "reference" to e.reference, "type" to e.type, "status" to e.status, "amount" to e.amount.toString(), "feeAmount" to "0",
    "totalAmount" to e.amount.toString(), "description" to e.description, "createdAt" to e.createdAt, "completedAt" to e.completedAt,
    "merchant" to e.merchant?.let { obj("storeName" to it.storeName, "merchantCode" to it.code) },
    "user" to e.counterpartyName?.let { obj("name" to it) },
    "fromCard" to (if (e.credit) e.counterpartyCard else own), "toCard" to (if (e.credit) own else e.counterpartyCard),
    "counterpartyCard" to e.counterpartyCard, "direction" to e.effect,
)

private fun beneficiaryJson(s: StubServer, b: Beneficiary): JsonObject {
    val m = if (b.type == "MERCHANT") s.merchants.values.firstOrNull { it.code == b.target } else null
    return obj(
        "id" to b.id, "type" to b.type, "nickname" to b.nickname, "phone" to b.target.takeIf { b.type == "USER_PHONE" },
        "masked" to (if (b.type == "USER_PHONE") maskPhone(b.target) else b.target), "target" to b.target, "merchantCode" to m?.code,
        "defaultAmountRial" to b.lastAmount?.toString(), "lastPaidAt" to b.lastPaidAt, "paymentCount" to b.paymentCount,
        "merchantPreview" to m?.let(::scanMerchantInfo),
    )
}

private fun StubServer.notePaid(u: User, target: String, amount: Long) = beneficiaries.filter { it.userId == u.id && it.target == target }.forEach {
    it.paymentCount++
    it.lastPaidAt = iso()
    it.lastAmount = amount
}

private fun StubServer.beneficiariesOf(u: User, type: String? = null) =
    beneficiaries.filter { it.userId == u.id && (type == null || it.type == type) }.map { beneficiaryJson(this, it) }

/** Starts a bank-gateway payment of [amount] rial by [payer] for [target]; the gateway page completes it. */
private fun StubServer.gatewayInit(payer: User, target: User, amount: Long, note: String?): JsonObject {
    val ref = newReference(::referenceTaken)
    val entry = if (payer === target) {
        post(payer.wallet, "DEPOSIT", amount, true, "افزایش اعتبار از درگاه بانکی", ref, completed = false) { payeeCode = payer.wallet.cardNumber }
    } else {
        post(payer.wallet, "FAMILY_TOPUP", amount, false, "$FAM_OUT — ${target.fullName}" + (note?.let { " ($it)" } ?: ""), ref, completed = false, moves = false) {
            payerCode = payer.wallet.cardNumber; payeeCode = target.wallet.cardNumber
            counterpartyName = target.fullName; counterpartyCard = target.wallet.cardNumber
        }
    }
    val g = GatewayPay(randomId("gw"), randomDigits(12), payer.id, target.id, amount, note, entry)
    gateway[g.id] = g
    return obj("paymentUrl" to "$baseUrl/gateway/${g.id}", "refId" to g.refId, "transaction" to obj("id" to entry.id, "reference" to ref))
}

private fun StubServer.gatewayPage(id: String): Any {
    val g = gateway[id] ?: return htmlPage(404, "پرداخت پیدا نشد", "این پرداخت در درگاه ثبت نشده است.")
    if (g.done) return htmlPage(200, "این پرداخت قبلاً انجام شده است", "مبلغ یک بار به کیف پول واریز شده است.", listOf("شمارهٔ پیگیری" to g.entry.reference))
    g.done = true
    val payer = users.getValue(g.payerId)
    val target = users.getValue(g.targetId)
    complete(g.entry, payer.wallet)
    val ref = g.entry.reference
    val credited = if (payer === target) g.entry else {
        notePaid(payer, target.phone, g.amount)
        post(target.wallet, "FAMILY_TOPUP", g.amount, true, "$FAM_IN — ${payer.fullName}" + (g.note?.let { " ($it)" } ?: ""), ref) {
            payerCode = payer.wallet.cardNumber; payeeCode = target.wallet.cardNumber
            counterpartyName = payer.fullName; counterpartyCard = payer.wallet.cardNumber
        }
    }
    val at = credited.completedAt!!
    val r = ReceiptRec(ref, credited.type, if (payer === target) "TOPUP" else "FAMILY_TOPUP", g.amount, at,
        if (payer === target) "درگاه بانکی" else payer.fullName, payer.wallet.cardNumber.takeIf { payer !== target },
        target.fullName, target.wallet.cardNumber, credited.description, null, null, sign(ref, g.amount, at))
    receipts[ref] = r
    pushReceived(target.id, credited, r)
    return htmlPage(200, "پرداخت موفق", "مبلغ به کیف پول ${target.fullName} واریز شد. اکنون می‌توانید به برنامه برگردید.", listOf(
        "مبلغ" to "${g.amount / 10} تومان", "شمارهٔ پیگیری" to ref, "شمارهٔ مرجع بانک" to g.refId,
    ))
}

internal fun StubServer.walletRoutes() {
    route("GET", "api/v1/wallet") { c -> walletJson(c.user.wallet) }

    route("GET", "api/v1/wallet/qr") { c ->
        val u = c.user
        val data = "ixleza:user:${u.wallet.cardNumber}"
        obj("qrCodeDataUrl" to "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(Blobs.qrPng(data)),
            "qrData" to data, "phone" to u.phone, "walletId" to u.wallet.id, "displayName" to u.fullName)
    }

    route("GET", "api/v1/wallet/beneficiaries") { c -> obj("beneficiaries" to beneficiariesOf(c.user)) }

    route("POST", "api/v1/wallet/beneficiaries") { c ->
        val u = c.user
        val nickname = c.text("nickname", "نام مستعار").also { if (it.length > 40) invalid("نام مستعار حداکثر ۴۰ نویسه است") }
        val type = c.str("type") ?: "USER_PHONE"
        val raw = c.text("target", "مقصد")
        val target = when (type) {
            "USER_PHONE" -> normPhone(raw)?.also { if (it == u.phone) fail(422, "SELF_TARGET", "شمارهٔ خودتان را نمی‌توانید اضافه کنید") }
                ?: invalid("شماره موبایل نامعتبر است")
            "MERCHANT" -> resolvePayee(raw).merchant?.code ?: fail(422, "NOT_A_MERCHANT", "این کد متعلق به یک پذیرنده نیست")
            else -> invalid("نوع مقصد نامعتبر است")
        }
        if (beneficiaries.any { it.userId == u.id && it.type == type && it.target == target }) fail(409, "BENEFICIARY_EXISTS", "این مقصد پیش‌تر ذخیره شده است")
        beneficiaries += Beneficiary(randomId("ben"), u.id, type, nickname, target)
        obj("beneficiaries" to beneficiariesOf(u))
    }

    route("POST", "api/v1/payment/scan") { c ->
        val amount = c.amountRial()
        val p = resolvePayee(c.text("destination", "مقصد"))
        if (p.wallet === c.user.wallet) fail(422, "SELF_PAYMENT", "پرداخت به کیف پول خودتان ممکن نیست")
        val m = p.merchant
        obj(
            "resolution" to obj("kind" to (if (m != null) "MERCHANT" else "USER"), "resolvedVia" to (if (m != null) "PAY_CODE" else "CARD_NUMBER"),
                "rail" to (if (m != null) "USER_PAYMENT" else "P2P_TRANSFER"), "merchantCode" to m?.code, "storeName" to m?.storeName),
            "recipientType" to (if (m != null) "MERCHANT" else "USER"), "recipientName" to p.name,
            "merchant" to m?.let(::scanMerchantInfo), "amount" to amount.toString(), "fee" to "0", "total" to amount.toString(),
            "description" to (if (m != null) "پرداخت به ${m.storeName}" else "$P2P_OUT${p.name}"),
        )
    }

    route("POST", "api/v1/payment/confirm") { c ->
        val u = c.user
        val dest = c.text("destination", "مقصد")
        val amount = c.amountRial()
        once(c, "pay", "$dest|$amount") {
            val p = resolvePayee(dest)
            if (p.wallet === u.wallet) fail(422, "SELF_PAYMENT", "پرداخت به کیف پول خودتان ممکن نیست")
            val note = c.str("description")?.trim()?.take(200)?.ifEmpty { null }
            val geo = c.geo()
            if (u.wallet.balance < amount) fail(422, "INSUFFICIENT_BALANCE", "موجودی کافی نیست")
            val ref = newReference(::referenceTaken)
            val m = p.merchant
            val outDesc = (if (m != null) "پرداخت به ${m.storeName}" else "$P2P_OUT${p.name}") + (note?.let { " — $it" } ?: "")
            val out = post(u.wallet, "PAYMENT", amount, false, outDesc, ref) {
                payerCode = u.wallet.cardNumber; payeeCode = p.wallet.cardNumber; merchant = m
                counterpartyName = p.name; counterpartyCard = p.wallet.cardNumber
            }
            val credited = post(p.wallet, if (m != null) "PAYMENT" else "DEPOSIT", amount, true,
                if (m != null) "پرداخت از ${u.fullName}" else "$P2P_IN${u.fullName}", ref) {
                payerCode = u.wallet.cardNumber; payeeCode = p.wallet.cardNumber; merchant = m
                counterpartyName = u.fullName; counterpartyCard = u.wallet.cardNumber
            }
            val r = ReceiptRec(ref, "PAYMENT", if (m != null) "USER_PAYMENT" else "P2P_TRANSFER", amount, out.completedAt!!,
                u.fullName, u.wallet.cardNumber, p.name, p.wallet.cardNumber, note, geo, m, sign(ref, amount, out.completedAt!!))
            receipts[ref] = r
            notePaid(u, m?.code ?: p.user!!.phone, amount)
            (p.user ?: m?.ownerId?.let(users::get))?.let { pushReceived(it.id, credited, r) }
            obj("transaction" to obj("id" to out.id, "reference" to ref, "status" to out.status, "amount" to amount.toString()), "receipt" to receiptJson(r))
        }
    }

    route("GET", "api/v1/transactions") { c ->
        val page = c.queryInt("page", 1, 1..1_000_000)
        val limit = c.queryInt("limit", 20, 1..100)
        val all = ledgerOf(c.user, c.query("type")?.ifEmpty { null }).asReversed()
        obj("transactions" to all.drop((page - 1) * limit).take(limit).map(::txnJson), "page" to page,
            "totalPages" to maxOf(1, (all.size + limit - 1) / limit), "total" to all.size)
    }

    route("GET", "api/v1/transactions/export") { c ->
        val u = c.user
        val (rows, opening) = statementRows(u, c.query("type")?.ifEmpty { null })
        when (c.query("format") ?: "json") {
            "json" -> obj(
                "role" to "USER",
                "account" to obj("holderName" to u.fullName, "cardNumber" to u.wallet.cardNumber, "phone" to u.phone),
                "range" to obj("oldest" to rows.firstOrNull()?.createdAt, "newest" to rows.lastOrNull()?.createdAt, "openingBalance" to opening.toString()),
                "generatedAt" to iso(), "count" to rows.size, "transactions" to rows.map { statementTxn(it, u.wallet.cardNumber) },
                "rules" to obj("completedOnly" to false, "couponPassThrough" to true),
            )
            "xlsx" -> {
                var bal = opening
                val table = listOf(listOf<Any>("ردیف", "تاریخ", "شمارهٔ پیگیری", "نوع", "شرح", "واریز (ریال)", "برداشت (ریال)", "مانده (ریال)", "وضعیت")) +
                    rows.mapIndexed { i, e ->
                        if (e.status == "COMPLETED") bal += e.effect * e.amount
                        listOf(i + 1, e.createdAt, e.reference, e.type, e.description,
                            if (e.effect > 0) e.amount else "", if (e.effect < 0) e.amount else "", bal, e.status)
                    }
                val serial = "RPT-" + DateTimeFormatter.ofPattern("yyMMdd-HHmmss").format(ZonedDateTime.now(ZoneOffset.UTC))
                bytesResponse("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Blobs.xlsx(table),
                    "Content-Disposition" to "attachment; filename=\"Wallet-Report-$serial.xlsx\"")
            }
            else -> invalid("قالب خروجی باید json یا xlsx باشد")
        }
    }

    route("GET", "api/v1/transactions/{idOrRef}") { c ->
        val e = entryOf(c.user, c.params.getValue("idOrRef"))
        obj("transaction" to txnJson(e), "receipt" to receipts[e.reference]?.takeIf { e.status == "COMPLETED" }?.let(::receiptJson))
    }

    route("PUT", "api/v1/transactions/{idOrRef}/note") { c ->
        val e = entryOf(c.user, c.params.getValue("idOrRef"))
        val note = (c.str("note") ?: invalid("یادداشت الزامی است")).trim()
        if (note.length > 500) invalid("یادداشت حداکثر ۵۰۰ نویسه است")
        val next = note.ifEmpty { null }
        if (next == e.note) obj("note" to e.note, "saved" to false, "unchanged" to true)
        else { e.note = next; obj("note" to next, "saved" to true, "unchanged" to false) }
    }

    route("POST", "api/v1/wallet/deposit/init") { c ->
        val amount = c.amountRial()
        if (amount !in MIN_TOPUP_RIAL..MAX_TOPUP_RIAL) fail(422, "AMOUNT_OUT_OF_RANGE", "مبلغ افزایش اعتبار باید بین ۱۰٬۰۰۰ و ۵۰٬۰۰۰٬۰۰۰ تومان باشد")
        gatewayInit(c.user, c.user, amount, null)
    }

    route("GET", "api/v1/wallet/family-topup/init") { c ->
        obj("beneficiaries" to beneficiariesOf(c.user, "USER_PHONE"), "minAmountToman" to FAMILY_MIN_TOMAN, "maxAmountToman" to FAMILY_MAX_TOMAN)
    }

    route("POST", "api/v1/wallet/family-topup/init") { c ->
        val u = c.user
        val phone = normPhone(c.str("phone") ?: c.str("targetPhone") ?: invalid("شمارهٔ عضو خانواده الزامی است")) ?: invalid("شماره موبایل نامعتبر است")
        val toman = c.long("amountToman") ?: invalid("مبلغ الزامی است")
        if (toman !in FAMILY_MIN_TOMAN..FAMILY_MAX_TOMAN) fail(422, "AMOUNT_OUT_OF_RANGE", "مبلغ باید بین ۱۰٬۰۰۰ و ۵۰٬۰۰۰٬۰۰۰ تومان باشد")
        val note = c.str("note")?.trim()?.take(200)?.ifEmpty { null }
        val target = userByPhone(phone) ?: fail(404, "TARGET_NOT_FOUND", "این شماره در کیف پول حساب ندارد")
        if (target === u) fail(422, "SELF_TARGET", "برای حساب خودتان از افزایش اعتبار استفاده کنید")
        gatewayInit(u, target, toman * 10, note)
    }

    route("GET", "gateway/{id}", auth = false) { c -> gatewayPage(c.params.getValue("id")) }
}
