// Replacement backend server for tests and local runs; the real one can't be had.
// This file: api/v1/auth/* (OTP, KYC, PIN, device check, tokens, profile) and the socket token.
package ir.ixleza.stub

import kotlinx.serialization.json.JsonObject

private const val OTP_COOLDOWN_MS = 60_000L
private const val OTP_LIFE_MS = 120_000L
private const val TEMP_TOKEN_LIFE_MS = 10 * 60_000L
private const val PIN_TRIES = 3
private const val PIN_LOCK_MS = 15 * 60_000L
private const val NC_TRIES = 3

// KYC steps reached by a tempToken.
private const val STEP_OTP = 1
private const val STEP_NC = 2
private const val STEP_IDENTITY = 3

private fun Call.phone(): String = normPhone(text("phone", "شماره موبایل")) ?: invalid("شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود")

private fun minutesLeft(until: Long) = ((until - now() + 59_999) / 60_000).toInt()

internal fun authUser(u: User) = obj(
    "id" to u.id, "phone" to u.phone, "firstName" to u.firstName, "lastName" to u.lastName, "role" to "USER",
    "hasPin" to (u.pinHash != null), "cardNumber" to u.wallet.cardNumber, "createdAt" to u.createdAt,
)

internal fun walletJson(w: Wallet) = obj(
    "balance" to w.balance.toString(), "currency" to "IRR", "type" to w.type, "cardNumber" to w.cardNumber, "isVanityCard" to false,
)

internal fun meUser(u: User) = obj(
    "id" to u.id, "phone" to u.phone, "firstName" to u.firstName, "lastName" to u.lastName, "role" to "USER", "status" to "ACTIVE",
    "nationalCodeMasked" to u.nationalCode?.let { it.take(3) + "****" + it.takeLast(3) }, "nationalCode" to u.nationalCode, "fatherName" to u.fatherName,
    "birthDate" to u.birthDate, "identityVerifiedAt" to u.identityVerifiedAt, "lastLoginAt" to u.lastLoginAt,
    "inviteCode" to u.inviteCode, "cardNumber" to u.wallet.cardNumber,
    "cardNumberMasked" to "KRNL-****-" + u.wallet.cardNumber.takeLast(4), "hasPin" to (u.pinHash != null),
    "createdAt" to u.createdAt, "wallet" to walletJson(u.wallet),
)

private fun StubServer.login(u: User, c: Call): JsonObject {
    u.devices += c.deviceId
    u.lastLoginAt = iso()
    val (a, r) = issueTokens(u)
    return obj(
        "user" to authUser(u), "accessToken" to a, "refreshToken" to r,
        "vanityCard" to obj("cardNumber" to u.wallet.cardNumber, "formatted" to formattedCard(u.wallet.cardNumber)),
    )
}

/** The KYC record that the request's tempToken belongs to; 401 when unknown or expired. */
private fun StubServer.kycOf(c: Call, phone: String): Kyc {
    val t = c.text("tempToken", "tempToken")
    val k = kyc[phone]?.takeIf { sameText(it.token, t) } ?: fail(401, "TEMP_TOKEN_INVALID", "مهلت این مرحله تمام شده است؛ دوباره از ابتدا شروع کنید")
    if (k.expiresAt <= now()) {
        kyc.remove(phone)
        fail(401, "TEMP_TOKEN_EXPIRED", "مهلت این مرحله تمام شده است؛ دوباره از ابتدا شروع کنید")
    }
    return k
}

private fun rotate(k: Kyc, step: Int): String {
    k.step = step
    k.token = randomToken()
    k.expiresAt = now() + TEMP_TOKEN_LIFE_MS
    return k.token
}

internal fun StubServer.authRoutes() {
    route("POST", "api/v1/auth/check", auth = false) { c ->
        val phone = c.phone()
        val u = userByPhone(phone)
        val locked = u != null && u.pinLockedUntil > now()
        obj(
            "exists" to (u != null), "hasPin" to (u?.pinHash != null), "ncBlocked" to ((ncFailures[phone] ?: 0) >= NC_TRIES),
            "pinLocked" to locked, "pinLockMinutes" to (if (locked) minutesLeft(u!!.pinLockedUntil) else 0),
        )
    }

    route("POST", "api/v1/auth/otp/send", auth = false) { c ->
        val phone = c.phone()
        otps[phone]?.let { prev ->
            val wait = OTP_COOLDOWN_MS - (now() - prev.sentAt)
            if (wait > 0) fail(429, "OTP_COOLDOWN", "برای ارسال دوبارهٔ کد ${(wait + 999) / 1000} ثانیه صبر کنید")
        }
        val otp = Otp(randomDigits(6), now(), now() + OTP_LIFE_MS)
        otps[phone] = otp
        obj("message" to "کد تأیید به ${maskPhone(phone)} پیامک شد", "cooldown" to OTP_COOLDOWN_MS / 1000, "devOtp" to otp.code, "mock" to true)
    }

    route("POST", "api/v1/auth/otp/verify", auth = false) { c ->
        val phone = c.phone()
        val code = en(c.text("code", "کد تأیید"))
        val otp = otps[phone]?.takeIf { it.live } ?: fail(422, "OTP_EXPIRED", "کد تأیید منقضی شده است؛ کد جدید بگیرید")
        if (!sameText(otp.code, code)) {
            if (++otp.tries >= 5) otp.used = true
            fail(422, "OTP_INVALID", "کد تأیید اشتباه است")
        }
        otp.used = true
        val u = userByPhone(phone)
        val stage = when {
            u == null -> "SIGNUP"
            u.pinHash == null -> "NO_PIN"
            else -> "RECOVERY"
        }
        val k = Kyc(phone, stage, STEP_OTP, randomToken(), now() + TEMP_TOKEN_LIFE_MS).also { kyc[phone] = it }
        val message = when (stage) {
            "SIGNUP" -> "شماره تأیید شد؛ برای ساخت حساب کد ملی را وارد کنید"
            else -> "شماره تأیید شد؛ رمز جدید را تعیین کنید"
        }
        obj("stage" to stage, "message" to message, "tempToken" to k.token)
    }

    route("POST", "api/v1/auth/national-id/verify", auth = false) { c ->
        val phone = c.phone()
        val k = kycOf(c, phone)
        if (k.stage != "SIGNUP") fail(409, "KYC_NOT_REQUIRED", "این حساب به احراز هویت دوباره نیاز ندارد")
        if ((ncFailures[phone] ?: 0) >= NC_TRIES) fail(403, "NC_BLOCKED", "به دلیل تلاش‌های ناموفق، احراز هویت این شماره مسدود شده است")
        val nc = en(c.text("nationalCode", "کد ملی"))
        if (!nc.matches(Regex("^\\d{10}$"))) invalid("کد ملی باید ۱۰ رقم باشد")
        val failed = { ncFailures[phone] = (ncFailures[phone] ?: 0) + 1 }
        if (!nationalCodeValid(nc)) { failed(); fail(422, "NC_INVALID", "کد ملی نامعتبر است") }
        if (registry[nc] == null) { failed(); fail(404, "NC_NOT_FOUND", "این کد ملی با مالک سیم‌کارت مطابقت ندارد") }
        if (users.values.any { it.nationalCode == nc }) fail(409, "NC_IN_USE", "این کد ملی پیش‌تر برای حساب دیگری ثبت شده است")
        k.nationalCode = nc
        obj("message" to "کد ملی تأیید شد", "tempToken" to rotate(k, STEP_NC))
    }

    route("POST", "api/v1/auth/identity/verify", auth = false) { c ->
        val phone = c.phone()
        val k = kycOf(c, phone)
        if (k.step < STEP_NC) fail(409, "KYC_STEP", "ابتدا کد ملی را تأیید کنید")
        val bd = normJalali(c.text("birthDate", "تاریخ تولد")) ?: invalid("تاریخ تولد را به شکل ۱۳۷۰/۰۵/۱۲ وارد کنید")
        val rec = registry.getValue(k.nationalCode!!)
        if (rec["birthDate"] != bd) fail(422, "BIRTHDATE_MISMATCH", "تاریخ تولد با اطلاعات ثبت احوال مطابقت ندارد")
        k.identity = rec
        val identity = obj("firstName" to rec["firstName"], "lastName" to rec["lastName"], "fatherName" to rec["fatherName"], "birthDate" to rec["birthDate"])
        obj("message" to "هویت شما تأیید شد", "identity" to identity, "tempToken" to rotate(k, STEP_IDENTITY))
    }

    route("POST", "api/v1/auth/pin/set", auth = false) { c ->
        val phone = c.phone()
        val k = kycOf(c, phone)
        val pin = en(c.text("pin", "رمز"))
        if (!pin.matches(Regex("^\\d{4}$"))) invalid("رمز باید ۴ رقم باشد")
        if (pin != en(c.text("confirm", "تکرار رمز"))) invalid("رمز و تکرار آن یکسان نیستند")
        val u = if (k.stage == "SIGNUP") {
            if (k.step < STEP_IDENTITY) fail(409, "KYC_STEP", "ابتدا احراز هویت را کامل کنید")
            if (userByPhone(phone) != null) fail(409, "USER_EXISTS", "این شماره پیش‌تر ثبت‌نام کرده است")
            val identity = k.identity!!
            val name = "${identity["firstName"]} ${identity["lastName"]}"
            User(randomId("usr"), phone, identity.getValue("firstName"), identity.getValue("lastName"), iso(), newWallet("USER", name)).also {
                it.nationalCode = k.nationalCode
                it.fatherName = identity["fatherName"]
                it.birthDate = identity["birthDate"]
                it.identityVerifiedAt = iso()
                users[it.id] = it
            }
        } else {
            userByPhone(phone) ?: fail(404, "USER_NOT_FOUND", "کاربری با این شماره پیدا نشد")
        }
        u.pinHash = pinHash(u, pin)
        u.pinFails = 0
        u.pinLockedUntil = 0
        kyc.remove(phone)
        login(u, c)
    }

    route("POST", "api/v1/auth/pin/verify", auth = false) { c ->
        val phone = c.phone()
        val u = userByPhone(phone) ?: fail(404, "USER_NOT_FOUND", "کاربری با این شماره ثبت نشده است")
        val hash = u.pinHash ?: fail(409, "PIN_NOT_SET", "برای این حساب رمز تعیین نشده است؛ با کد پیامکی وارد شوید")
        if (u.pinLockedUntil > now()) {
            fail(423, "PIN_LOCKED", "رمز قفل است؛ ${minutesLeft(u.pinLockedUntil)} دقیقهٔ دیگر دوباره تلاش کنید یا با کد پیامکی وارد شوید")
        }
        if (!sameText(pinHash(u, en(c.text("pin", "رمز"))), hash)) {
            if (++u.pinFails >= PIN_TRIES) {
                u.pinFails = 0
                u.pinLockedUntil = now() + PIN_LOCK_MS
                // No bare number here: the app reads the first one in a PIN error as the attempts left.
                fail(423, "PIN_LOCKED", "رمز چند بار اشتباه وارد شد و برای ۱۵ دقیقه قفل شد؛ با کد پیامکی وارد شوید")
            }
            fail(422, "PIN_INVALID", "رمز اشتباه است. ${PIN_TRIES - u.pinFails} تلاش باقی مانده")
        }
        u.pinFails = 0
        val device = c.deviceId
        if (u.devices.isNotEmpty() && device !in u.devices) {
            val key = "${u.id}|$device"
            val code = c.str("deviceCode")?.let(::en)
            if (code == null) {
                val live = deviceCodes[key]?.takeIf { it.live && now() - it.sentAt < OTP_COOLDOWN_MS }
                val otp = live ?: Otp(randomDigits(6), now(), now() + 5 * 60_000).also { deviceCodes[key] = it }
                return@route obj(
                    "deviceVerificationRequired" to true,
                    "message" to "ورود از دستگاه جدید؛ کد پیامک‌شده به ${maskPhone(u.phone)} را وارد کنید",
                    "devOtp" to otp.code, "cooldown" to ((OTP_COOLDOWN_MS - (now() - otp.sentAt) + 999) / 1000).coerceAtLeast(1),
                )
            }
            val otp = deviceCodes[key]?.takeIf { it.live } ?: fail(422, "DEVICE_CODE_EXPIRED", "کد تأیید دستگاه منقضی شده است؛ دوباره وارد شوید")
            if (!sameText(otp.code, code)) {
                if (++otp.tries >= 5) otp.used = true
                fail(422, "DEVICE_CODE_INVALID", "کد تأیید دستگاه اشتباه است")
            }
            otp.used = true
        }
        login(u, c)
    }

    route("POST", "api/v1/auth/refresh", auth = false) { c ->
        val old = refresh.remove(c.text("refreshToken", "refreshToken"))
            ?: fail(401, "REFRESH_INVALID", "نشست شما پایان یافته است؛ دوباره وارد شوید")
        val u = users[old.userId] ?: fail(401, "REFRESH_INVALID", "حساب کاربری پیدا نشد")
        val (a, r) = issueTokens(u, old.sessionId)
        obj("accessToken" to a, "refreshToken" to r)
    }

    route("POST", "api/v1/auth/logout", auth = false) { c ->
        val session = c.str("refreshToken")?.let { refresh[it]?.sessionId }
            ?: c.header("Authorization")?.removePrefix("Bearer")?.trim()?.let { access[it]?.sessionId }
        session?.let(::revokeSession)
        obj("message" to "از حساب خارج شدید")
    }

    route("GET", "api/v1/auth/me") { c -> obj("user" to meUser(c.user)) }

    route("PATCH", "api/v1/auth/profile") { c ->
        val u = c.user
        val first = c.str("firstName")?.trim()
        val last = c.str("lastName")?.trim()
        if (first == null && last == null) invalid("نام یا نام خانوادگی را بفرستید")
        listOfNotNull(first, last).forEach { if (it.isEmpty() || it.length > 40) invalid("نام باید بین ۱ تا ۴۰ نویسه باشد") }
        first?.let { u.firstName = it }
        last?.let { u.lastName = it }
        u.wallet.holderName = u.fullName
        obj("user" to meUser(u), "message" to "مشخصات به‌روز شد")
    }

    route("GET", "api/v1/realtime/socket-token") { c ->
        val t = randomToken()
        socketTokens.values.removeIf { it.second <= now() }
        socketTokens[t] = c.user.id to now() + 2 * 60_000
        obj("socketToken" to t)
    }
}
