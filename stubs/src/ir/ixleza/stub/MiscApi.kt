// Replacement backend server for tests and local runs; the real one can't be had.
// This file: notifications, push devices, tickets, vouchers, achievements, invites, ads, the
// public endpoints (merchant, receipt, app release, APK) and the signed TTS clips.
package ir.ixleza.stub

import kotlinx.serialization.json.JsonObject

/** Shared with the app's TtsUrlMinter. */
const val TTS_SIGNING_KEY = "ixleza-tts-signing-key-v1"
private val TTS_ACTIONS = setOf("payment", "deposit", "withdraw", "balance")
private const val VOUCHER_LIFE_MS = 30L * 24 * 3600_000

private class AchDef(
    val id: String, val title: String, val subtitle: String, val icon: String, val trigger: String,
    val threshold: Int, val reward: String, val amountToman: Long, val counts: (Entry) -> Boolean,
)

private val isPurchase: (Entry) -> Boolean = { it.type == "PAYMENT" && !it.credit && it.status == "COMPLETED" }
private val ACHIEVEMENTS = listOf(
    AchDef("ach_first_payment", "اولین پرداخت", "اولین پرداخت با کیف پول", "sparkles", "PAYMENT_COUNT", 1, "COUPON", 20_000, isPurchase),
    AchDef("ach_five_payments", "پنج پرداخت", "پنج پرداخت موفق", "trophy", "PAYMENT_COUNT", 5, "COUPON", 50_000, isPurchase),
    AchDef("ach_first_topup", "اولین افزایش اعتبار", "اولین شارژ کیف پول", "wallet", "TOPUP_COUNT", 1, "CASH", 10_000) {
        it.type == "DEPOSIT" && it.credit && it.status == "COMPLETED" && !it.description.startsWith("دریافت انتقال از")
    },
)

private fun voucherStatus(v: VoucherRec) = when {
    v.usedAt != null -> "USED"
    v.expiresAt <= now() -> "EXPIRED"
    else -> "ACTIVE"
}

private fun StubServer.voucherJson(v: VoucherRec) = obj(
    "id" to v.id, "code" to v.code, "value" to v.value.toString(), "status" to voucherStatus(v), "usedAt" to v.usedAt,
    "usedInTransactionId" to v.usedTxnId, "expiresAt" to iso(v.expiresAt), "createdAt" to v.createdAt, "title" to v.title,
    "kind" to v.kind, "categoryName" to "همهٔ پذیرندگان",
    "acceptedMerchants" to merchants.values.map { obj("id" to it.id, "storeName" to it.storeName, "merchantCode" to it.code, "categoryName" to it.category) },
    "usedMerchant" to v.usedMerchant?.let { obj("id" to it.id, "storeName" to it.storeName, "merchantCode" to it.code) },
)

private fun StubServer.achievementJson(u: User, d: AchDef): JsonObject {
    val hits = ledgerOf(u).filter(d.counts)
    val claim = claimed["${u.id}|${d.id}"]
    val voucher = vouchers.firstOrNull { it.code == claim }
    val done = hits.size >= d.threshold
    return obj(
        "id" to d.id, "title" to d.title, "subtitle" to d.subtitle, "icon" to d.icon, "amountToman" to d.amountToman,
        "rewardKind" to d.reward, "redeemCategoryName" to (if (d.reward == "COUPON") "همهٔ پذیرندگان" else null),
        "acceptedMerchantCount" to (if (d.reward == "COUPON") merchants.size else null), "triggerType" to d.trigger,
        "threshold" to d.threshold, "progress" to minOf(hits.size, d.threshold), "stepsRemaining" to maxOf(0, d.threshold - hits.size),
        "status" to when { claim != null -> "CLAIMED"; done -> "COMPLETED"; else -> "IN_PROGRESS" },
        "completedAt" to hits.getOrNull(d.threshold - 1)?.completedAt, "claimedAt" to voucher?.createdAt,
        "couponCode" to voucher?.code, "couponStatus" to voucher?.let { voucherStatus(it) }, "couponExpiresAt" to voucher?.let { iso(it.expiresAt) },
        "evidence" to hits.take(d.threshold).map { obj("name" to (it.counterpartyName ?: it.description), "card" to it.counterpartyCard, "date" to it.completedAt, "status" to it.status) },
    )
}

private fun StubServer.ticketJson(t: TicketRec) = obj(
    "id" to t.id, "subject" to t.subject, "category" to t.category, "status" to t.status, "priority" to "NORMAL", "createdAt" to t.createdAt,
    "_count" to obj("messages" to t.messages.size),
    "messages" to t.messages.map {
        obj("id" to it.id, "message" to it.message, "isStaff" to it.isStaff, "createdAt" to it.createdAt,
            "sender" to obj("name" to it.senderName, "role" to (if (it.isStaff) "SUPPORT" else "USER")))
    },
    "assignee" to t.messages.lastOrNull { it.isStaff }?.let { obj("name" to it.senderName, "role" to "SUPPORT") },
)

private fun StubServer.ticketOf(c: Call) = tickets[c.params.getValue("id")]?.takeIf { it.userId == c.user.id }
    ?: fail(404, "TICKET_NOT_FOUND", "تیکت پیدا نشد")

private fun Call.message(): String = text("message", "متن پیام").also { if (it.length > 2000) invalid("متن پیام حداکثر ۲۰۰۰ نویسه است") }

/** Checks a signed TTS link: 400 bad parameters, 403 bad signature, 401 expired, else a clip. */
private fun ttsClip(c: Call, required: List<String>, valid: (String, String) -> Boolean): Any {
    val raw = c.req.path!!.substringAfter('?', "")
    val cut = raw.indexOf("&sig=")
    val sig = c.query("sig")
    val values = (required + "voice" + "exp").associateWith { c.query(it) }
    if (cut < 0 || sig.isNullOrEmpty() || values.any { (k, v) -> v == null || !valid(k, v) }) return textResponse(400, "bad request")
    val exp = values.getValue("exp")!!.toLong()
    if (!sameText(hex(hmac(TTS_SIGNING_KEY.toByteArray(), raw.substring(0, cut))), sig.lowercase())) return textResponse(403, "bad signature")
    if (exp < now() / 1000) return textResponse(401, "link expired")
    val label = (required + "voice").joinToString(" ") { "$it=${values[it]}" }
    return bytesResponse("audio/mpeg", Blobs.mp3(label), "Cache-Control" to "private, max-age=3600")
}

private fun StubServer.releaseJson() = obj(
    "version" to release.first, "versionCode" to release.second, "versionFa" to faDigits(release.first), "minSupportedVersionCode" to 100,
    "apkPath" to "download/ixleza.apk", "notes" to listOf("پرداخت سریع‌تر با کد پذیرنده", "رسید قابل استعلام با QR"),
    "releasedAt" to "2025-01-15T08:00:00.000Z",
)

internal fun StubServer.miscRoutes() {
    // ---------- notifications and push devices ----------
    route("GET", "api/v1/notifications") { c ->
        obj("notifications" to notifications.filter { it.userId == c.user.id }.asReversed().take(50).map(::notifJson))
    }

    route("GET", "api/v1/notifications/history") { c ->
        val limit = c.queryInt("limit", 20, 1..100)
        val offset = c.queryInt("offset", 0, 0..Int.MAX_VALUE)
        val mine = notifications.filter { it.userId == c.user.id }.asReversed()
        obj("notifications" to mine.drop(offset).take(limit).map(::notifJson), "total" to mine.size,
            "unreadTotal" to mine.count { !it.isRead }, "hasMore" to (offset + limit < mine.size))
    }

    route("POST", "api/v1/notifications/read-all") { c ->
        val n = notifications.filter { it.userId == c.user.id && !it.isRead }.onEach { it.isRead = true }.size
        obj("message" to "$n اعلان خوانده شد")
    }

    route("POST", "api/v1/notifications/{id}") { c ->
        val n = notifications.firstOrNull { it.id == c.params["id"] && it.userId == c.user.id } ?: fail(404, "NOTIFICATION_NOT_FOUND", "اعلان پیدا نشد")
        n.isRead = true
        obj("message" to "اعلان خوانده شد")
    }

    route("POST", "api/v1/user/devices") { c ->
        val token = c.text("token", "توکن دستگاه").also { if (it.length > 4096) invalid("توکن دستگاه نامعتبر است") }
        users.values.forEach { it.pushTokens.remove(token) }
        c.user.pushTokens += token
        obj("message" to "دستگاه ثبت شد")
    }

    route("DELETE", "api/v1/user/devices") { c ->
        val token = c.query("token")?.takeIf { it.isNotBlank() } ?: invalid("توکن دستگاه الزامی است")
        obj("message" to if (c.user.pushTokens.remove(token)) "دستگاه حذف شد" else "این دستگاه ثبت نشده بود")
    }

    // ---------- support tickets ----------
    route("GET", "api/v1/tickets") { c ->
        val limit = c.queryInt("limit", 50, 1..200)
        obj("tickets" to tickets.values.filter { it.userId == c.user.id }
            .sortedByDescending { it.messages.last().createdAt }.take(limit).map { ticketJson(it) })
    }

    route("POST", "api/v1/tickets") { c ->
        val subject = c.text("subject", "موضوع").also { if (it.length > 120) invalid("موضوع حداکثر ۱۲۰ نویسه است") }
        val category = c.text("category", "دسته").uppercase().also { if (!it.matches(Regex("^[A-Z_]{1,40}$"))) invalid("دستهٔ تیکت نامعتبر است") }
        val t = TicketRec(randomId("tkt"), c.user.id, subject, category, iso())
        t.messages += TicketMsgRec(randomId("msg"), c.message(), false, t.createdAt, c.user.fullName)
        tickets[t.id] = t
        obj("ticket" to ticketJson(t))
    }

    route("GET", "api/v1/tickets/{id}") { c -> obj("ticket" to ticketJson(ticketOf(c))) }

    route("POST", "api/v1/tickets/{id}") { c ->
        val t = ticketOf(c)
        t.messages += TicketMsgRec(randomId("msg"), c.message(), false, iso(), c.user.fullName)
        t.status = "OPEN"
        obj("ticket" to ticketJson(t))
    }

    // ---------- achievements and vouchers ----------
    route("GET", "api/v1/achievements") { c -> obj("achievements" to ACHIEVEMENTS.map { achievementJson(c.user, it) }) }

    route("POST", "api/v1/achievements/claim") { c ->
        val u = c.user
        val d = ACHIEVEMENTS.firstOrNull { it.id == c.text("couponId", "شناسهٔ جایزه") } ?: fail(404, "ACHIEVEMENT_NOT_FOUND", "دستاورد پیدا نشد")
        val slot = "${u.id}|${d.id}"
        if (claimed.containsKey(slot)) fail(409, "ALREADY_CLAIMED", "جایزهٔ این دستاورد پیش‌تر دریافت شده است")
        if (ledgerOf(u).count(d.counts) < d.threshold) fail(422, "NOT_COMPLETED", "این دستاورد هنوز کامل نشده است")
        if (d.reward == "CASH") {
            claimed[slot] = "CASH"
            post(u.wallet, "ACHIEVEMENT_REWARD", d.amountToman * 10, true, "جایزهٔ دستاورد «${d.title}»", newReference(::referenceTaken))
            obj("kind" to "CASH", "message" to "${d.amountToman} تومان به کیف پول شما واریز شد")
        } else {
            val v = VoucherRec(randomId("vch"), u.id, "ACH-" + randomAlnum(8), d.amountToman * 10, "کوپن «${d.title}»", "ACHIEVEMENT_COUPON", iso(), now() + VOUCHER_LIFE_MS)
            vouchers += v
            claimed[slot] = v.code
            obj("kind" to "COUPON", "couponCode" to v.code, "message" to "کوپن ${d.amountToman} تومانی برای شما صادر شد")
        }
    }

    route("GET", "api/v1/vouchers") { c ->
        val status = c.query("status")?.uppercase()?.ifEmpty { null }
        if (status != null && status !in setOf("ACTIVE", "USED", "EXPIRED", "CANCELLED")) invalid("وضعیت کوپن نامعتبر است")
        obj("vouchers" to vouchers.filter { it.userId == c.user.id && (status == null || voucherStatus(it) == status) }.asReversed().map { voucherJson(it) })
    }

    route("POST", "api/v1/vouchers/redeem") { c ->
        val u = c.user
        val code = c.text("voucherCode", "کد کوپن").uppercase()
        val merchantCode = c.text("merchantCode", "کد پذیرنده")
        val amountText = c.str("amount")?.let(::en)?.trim()?.ifEmpty { null }
        once(c, "redeem", "$code|$merchantCode|$amountText") {
            val v = vouchers.firstOrNull { it.userId == u.id && it.code == code } ?: fail(404, "VOUCHER_NOT_FOUND", "کوپن پیدا نشد")
            when (voucherStatus(v)) {
                "USED" -> fail(409, "VOUCHER_USED", "این کوپن پیش‌تر استفاده شده است")
                "EXPIRED" -> fail(422, "VOUCHER_EXPIRED", "مهلت استفاده از این کوپن تمام شده است")
            }
            val m = resolvePayee(merchantCode).merchant ?: fail(422, "NOT_A_MERCHANT", "کوپن فقط نزد پذیرندگان قابل استفاده است")
            // The redeem dialog labels the amount in toman.
            val amount = amountText?.let { (it.toLongOrNull() ?: invalid("مبلغ نامعتبر است")) * 10 } ?: v.value
            if (amount <= 0 || amount > v.value) fail(422, "AMOUNT_EXCEEDS_VOUCHER", "مبلغ نمی‌تواند از اعتبار کوپن بیشتر باشد")
            val ref = newReference(::referenceTaken)
            val mine = post(u.wallet, "ACHIEVEMENT_COUPON", amount, false, "استفاده از کوپن ${v.code} نزد ${m.storeName}", ref, moves = false) {
                merchant = m; payeeCode = m.code; counterpartyName = m.storeName; counterpartyCard = m.code
            }
            post(m.wallet, "ACHIEVEMENT_COUPON", amount, true, "کوپن دستاورد از ${u.fullName}", ref) {
                merchant = m; payerCode = u.wallet.cardNumber; counterpartyName = u.fullName; counterpartyCard = u.wallet.cardNumber
            }
            val at = mine.completedAt!!
            receipts[ref] = ReceiptRec(ref, "ACHIEVEMENT_COUPON", "ACHIEVEMENT_COUPON", amount, at, u.fullName, u.wallet.cardNumber,
                m.storeName, m.code, "کوپن ${v.code}", null, m, sign(ref, amount, at))
            v.usedAt = at; v.usedTxnId = mine.id; v.usedMerchant = m
            obj("transaction" to obj("id" to mine.id, "reference" to ref, "status" to mine.status, "amount" to amount.toString(), "voucherCode" to v.code))
        }
    }

    // ---------- invites ----------
    route("GET", "api/v1/invite/count") { c -> obj("count" to users.values.count { it.referrerId == c.user.id }) }

    route("GET", "i/{code}", auth = false) { c ->
        val inviter = users.values.firstOrNull { it.inviteCode == c.params["code"]?.uppercase() }
            ?: return@route htmlPage(404, "دعوت‌نامه پیدا نشد", "این پیوند دعوت معتبر نیست.")
        inviteClicks += InviteClick(inviter.id, c.header("User-Agent") ?: "", now())
        htmlPage(200, "دعوت به کیف پول", "${inviter.firstName} شما را دعوت کرده است. برنامه را نصب کنید و با شمارهٔ خود وارد شوید.",
            listOf("دریافت برنامه" to "$baseUrl/download/ixleza.apk"))
    }

    route("POST", "api/v1/referral/bind") { c ->
        val u = c.user
        u.referrerId?.let { return@route obj("bound" to false, "already" to true, "referrerName" to users[it]?.fullName) }
        val model = c.str("deviceModel")?.trim()?.ifEmpty { null }
        val os = c.str("osVersion")?.trim()?.ifEmpty { null }
        // Match an invite-page visit of the last two days from the same kind of phone (its User-Agent names model and OS).
        val click = if (model == null) null else inviteClicks.lastOrNull {
            !it.used && it.inviterId != u.id && now() - it.at < 48 * 3600_000 &&
                it.userAgent.contains(model, true) && (os == null || it.userAgent.contains(os))
        }
        if (click == null) obj("bound" to false, "already" to false)
        else {
            click.used = true
            u.referrerId = click.inviterId
            obj("bound" to true, "already" to false, "referrerName" to users[click.inviterId]?.fullName)
        }
    }

    // ---------- ads, release, public pages ----------
    route("GET", "api/v1/ads") { _ ->
        val items = merchants.values.toList().takeLast(5).asReversed().mapIndexed { i, m ->
            obj("id" to "ad_${m.id}", "source" to "MERCHANT", "title" to m.storeName, "subtitle" to m.category, "cta" to "پرداخت",
                "action" to "PAY", "href" to "ixleza:merchant:${m.code}", "gradientKey" to listOf("emerald", "violet", "sky", "rose")[i % 4],
                "merchant" to obj("code" to m.code, "storeName" to m.storeName, "categoryTitle" to m.category))
        }
        obj("enabled" to items.isNotEmpty(), "rotationMs" to 7000, "items" to items)
    }

    route("GET", "api/v1/public/app-release", auth = false) { _ -> releaseJson() }

    route("GET", "download/ixleza.apk", auth = false) { _ ->
        bytesResponse("application/vnd.android.package-archive", Blobs.apk, "Content-Disposition" to "attachment; filename=\"ixleza.apk\"")
    }

    route("GET", "api/v1/public/merchant/{code}", auth = false) { c ->
        val m = runCatching { resolvePayee(c.params.getValue("code")).merchant }.getOrNull() ?: fail(404, "MERCHANT_NOT_FOUND", "پذیرنده پیدا نشد")
        obj("name" to m.storeName, "category" to m.category, "verified" to true, "code" to m.code, "dateJoined" to m.createdAt, "storeHours" to emptyList<String>())
    }

    route("GET", "api/v1/public/receipt/{reference}", auth = false) { c ->
        val ref = c.params.getValue("reference")
        val r = receipts[ref] ?: fail(404, "RECEIPT_NOT_FOUND", "رسیدی با این شماره پیدا نشد")
        val sig = c.query("sig")?.ifEmpty { null }
        when {
            sig == null -> obj("valid" to false, "signed" to false, "reference" to ref, "message" to "امضای رسید همراه درخواست نیست؛ اصالت آن قابل تأیید نیست")
            !sigMatches(r, sig) -> obj("valid" to false, "signed" to true, "reference" to ref, "message" to "امضای رسید معتبر نیست؛ ممکن است رسید دستکاری شده باشد")
            else -> obj(
                "valid" to true, "signed" to true, "message" to "رسید معتبر است", "reference" to ref, "amount" to r.amount.toString(),
                "type" to r.type, "date" to r.completedAt, "amountWordsFa" to faWords(r.amount / 10) + " تومان",
                "payerCode" to r.payerCode, "payeeCode" to r.payeeCode,
                "merchant" to r.merchant?.let { obj("name" to it.storeName, "storeName" to it.storeName, "code" to it.code, "verified" to true) },
            )
        }
    }

    // ---------- TTS clips ----------
    val digits = Regex("^\\d{1,13}$")
    route("GET", "api/v1/tts/clip", auth = false) { c ->
        ttsClip(c, listOf("amount", "action")) { k, v ->
            when (k) { "action" -> v in TTS_ACTIONS; "voice" -> v.matches(Regex("^[a-z0-9]{1,8}$")); else -> v.matches(digits) }
        }
    }
    route("GET", "api/v1/tts/date", auth = false) { c ->
        ttsClip(c, listOf("y", "m", "d")) { k, v ->
            when (k) {
                "voice" -> v.matches(Regex("^[a-z0-9]{1,8}$"))
                "y" -> v.toIntOrNull() in 1300..1500
                "m" -> v.toIntOrNull() in 1..12
                "d" -> v.toIntOrNull() in 1..31
                else -> v.matches(digits)
            }
        }
    }
}
