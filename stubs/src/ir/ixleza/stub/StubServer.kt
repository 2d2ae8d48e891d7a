// Replacement backend server for tests and local runs; the real one can't be had.
//
// It plays the wallet backend of the app ir.ixleza.wallet as the app's own code calls it: the
// enveloped JSON API under /api/v1 (auth with OTP, KYC and PIN, wallet ledger in rial, payments,
// receipts, statements, notifications, tickets, top-ups through a fake bank gateway, vouchers,
// achievements), the Engine.IO v4 websocket at "/", the receipt verification page, the APK
// download and signed TTS clips. Everything lives in memory and dies with the server.
// Files: StubServer.kt (lifecycle, dispatch, socket, ledger, test helpers), Http.kt, Model.kt,
// AuthApi.kt, WalletApi.kt, MiscApi.kt, Blobs.kt. Data: stubs/data/stub-registry.json.
package ir.ixleza.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

class StubServer : Closeable {
    private companion object {
        // MockWebServer logs every request at INFO; keep a reference so the level sticks.
        val mockLog: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    }

    private val web = MockWebServer()
    private var pinger: ScheduledExecutorService? = null
    private var base: String? = null

    /** "http://127.0.0.1:PORT", no trailing slash; known after [start]. */
    val baseUrl: String get() = base ?: error("StubServer not started")

    /** Life of an access token; refresh tokens live until used, revoked or logged out. */
    @Volatile var accessTtlMillis: Long = 60_000

    /** Engine.IO heartbeat announced in the open packet; set before [start] to change it. */
    @Volatile var pingIntervalMillis: Long = 25_000
    @Volatile var pingTimeoutMillis: Long = 20_000

    /** "METHOD /path" of every request served, oldest first: what reached the server. */
    val served = CopyOnWriteArrayList<String>()
    /** The next request to this path (e.g. "/api/v1/payment/confirm") is carried out, but its answer is lost: a 504 arrives instead. */
    @Volatile var loseAnswerTo: String? = null

    // ---------- state (guarded by lock) ----------
    internal val lock = Any()
    internal val secret = randomBytes(32)
    internal val registry: Map<String, Map<String, String>> = loadRegistry()
    internal val users = LinkedHashMap<String, User>()
    internal val merchants = LinkedHashMap<String, Merchant>()
    internal val entries = ArrayList<Entry>()
    internal val receipts = HashMap<String, ReceiptRec>()
    internal val access = HashMap<String, AccessTok>()
    internal val refresh = HashMap<String, RefreshTok>()
    internal val socketTokens = HashMap<String, Pair<String, Long>>()
    internal val otps = HashMap<String, Otp>()
    internal val deviceCodes = HashMap<String, Otp>()
    internal val kyc = HashMap<String, Kyc>()
    internal val ncFailures = HashMap<String, Int>()
    internal val idempotent = HashMap<String, Pair<String, JsonObject>>()
    internal val notifications = ArrayList<Notif>()
    internal val tickets = LinkedHashMap<String, TicketRec>()
    internal val vouchers = ArrayList<VoucherRec>()
    internal val claimed = HashMap<String, String>()
    internal val gateway = HashMap<String, GatewayPay>()
    internal val beneficiaries = ArrayList<Beneficiary>()
    internal val inviteClicks = ArrayList<InviteClick>()
    /** The build the release feed announces (version name, versionCode). */
    internal var release = "1.4.0" to 140
    private var seq = 0L
    internal val routes = ArrayList<Route>()

    init {
        authRoutes()
        walletRoutes()
        miscRoutes()
    }

    fun start(): StubServer = start(0)

    /** Binds 127.0.0.1 on [port] (0 = a free one). */
    fun start(port: Int): StubServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${web.port}"
        pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-socket-ping").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate(::pingSockets, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS) }
        return this
    }

    override fun close() {
        pinger?.shutdownNow()
        socks.forEach { it.ws.close(1001, "server stopping") }
        web.shutdown()
    }

    internal fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, pattern, auth, handler)
    }

    // ---------- dispatch ----------

    private fun handle(req: RecordedRequest): MockResponse = try {
        val url = req.requestUrl ?: invalid("آدرس نامعتبر")
        served += "${req.method} ${url.encodedPath}"
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        when {
            // Only the websocket transport is served here. A request with transport=polling falls
            // through to the routes and gets a 404, whereas an Engine.IO v4 server also answers
            // HTTP long-polling.
            segs.isEmpty() && url.queryParameter("transport") == "websocket" -> upgrade(req)
            segs.isEmpty() && url.queryParameter("verify") != null -> synchronized(lock) { verifyPage(url.queryParameter("verify")!!, url.queryParameter("sig")) }
            segs == listOf("api", "health") -> jsonResponse(200, obj("status" to "ok"))
            else -> {
                val matching = routes.filter { it.match(segs) != null }
                if (matching.isEmpty()) fail(404, "NOT_FOUND", "مسیر درخواست‌شده پیدا نشد")
                val r = matching.firstOrNull { it.method == req.method } ?: fail(405, "METHOD_NOT_ALLOWED", "این روش درخواست پشتیبانی نمی‌شود")
                val call = Call(req, r.match(segs)!!)
                val res = synchronized(lock) {
                    if (r.auth) call.userOrNull = authenticate(call)
                    r.handler(call).let { it as? MockResponse ?: ok(it) }
                }
                if (loseAnswerTo == url.encodedPath) {
                    loseAnswerTo = null
                    fail(504, "GATEWAY_TIMEOUT", "پاسخ سرور به موقع نرسید")
                }
                res
            }
        }
    } catch (e: ApiFail) {
        errorResponse(e)
    } catch (e: Exception) {
        errorResponse(ApiFail(500, "INTERNAL_ERROR", "خطای داخلی سرور: ${e.javaClass.simpleName}"))
    }

    private fun authenticate(c: Call): User {
        val h = c.header("Authorization") ?: fail(401, "UNAUTHORIZED", "ابتدا وارد حساب خود شوید")
        val tok = access[h.removePrefix("Bearer").trim()] ?: fail(401, "UNAUTHORIZED", "نشست شما معتبر نیست؛ دوباره وارد شوید")
        if (tok.expiresAt <= now()) fail(401, "UNAUTHORIZED", "نشست شما منقضی شده است")
        return users[tok.userId] ?: fail(401, "UNAUTHORIZED", "حساب کاربری پیدا نشد")
    }

    // ---------- tokens ----------

    internal fun issueTokens(u: User, sessionId: String = randomId("ses")): Pair<String, String> {
        access.values.removeIf { it.expiresAt <= now() }
        val a = randomToken()
        val r = randomToken()
        access[a] = AccessTok(u.id, sessionId, now() + accessTtlMillis)
        refresh[r] = RefreshTok(u.id, sessionId)
        return a to r
    }

    internal fun revokeSession(sessionId: String) {
        access.values.removeIf { it.sessionId == sessionId }
        refresh.values.removeIf { it.sessionId == sessionId }
    }

    // ---------- ledger ----------

    internal fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone }
    internal fun referenceTaken(ref: String) = receipts.containsKey(ref) || entries.any { it.reference == ref }

    internal fun newWallet(type: String, holder: String, opening: Long = 0): Wallet {
        var body: String
        do body = newPayBody() while (users.values.any { it.wallet.cardNumber == "KRNL$body" } || merchants.values.any { it.code == "KRNL$body" })
        return Wallet(randomId("wal"), "KRNL$body", type, opening, holder)
    }

    /** Adds a ledger line; a completed line that [moves] changes the balance at once. */
    internal fun post(
        w: Wallet, type: String, amount: Long, credit: Boolean, description: String, reference: String,
        completed: Boolean = true, moves: Boolean = true, fill: Entry.() -> Unit = {},
    ): Entry {
        val e = Entry(randomId("txn"), ++seq, w.id, reference, type, amount, credit, moves, description, iso())
        e.fill()
        entries += e
        if (completed) complete(e, w)
        return e
    }

    internal fun complete(e: Entry, w: Wallet) {
        if (e.moves) w.balance += if (e.credit) e.amount else -e.amount
        e.status = "COMPLETED"
        e.completedAt = iso()
        e.balanceAfter = w.balance
    }

    internal fun sign(reference: String, amount: Long, completedAt: String) = b64url(hmac(secret, "$reference|$amount|$completedAt"))

    internal fun sigMatches(r: ReceiptRec, sig: String?): Boolean {
        // Accept standard base64 too, and a '+' that a query string turned into a space.
        val norm = sig?.trim()?.replace(' ', '+')?.replace('+', '-')?.replace('/', '_')?.trimEnd('=') ?: return false
        return sameText(norm, r.sig)
    }

    internal fun receiptJson(r: ReceiptRec) = obj(
        "reference" to r.reference, "sig" to r.sig, "amountRial" to r.amount.toString(), "completedAt" to r.completedAt,
        "rail" to r.rail, "payerName" to r.payerName, "payerCode" to r.payerCode, "payeeName" to r.payeeName,
        "payeeCode" to r.payeeCode, "description" to r.description,
        "geo" to r.geo?.let { obj("lat" to it.first, "lng" to it.second) },
    )

    /** Tells a credited user about the money over the socket. */
    internal fun pushReceived(userId: String, e: Entry, r: ReceiptRec) = push(userId, "payment:received", obj(
        "reference" to r.reference, "amount" to e.amount.toString(), "type" to e.type, "payerName" to r.payerName,
        "payerCode" to r.payerCode, "payeeCode" to r.payeeCode, "createdAt" to e.createdAt, "sig" to r.sig,
    ))

    internal fun addNotification(u: User, title: String, body: String, type: String, data: String? = null): Notif {
        val n = Notif(randomId("ntf"), u.id, title, body, type, iso(), data)
        notifications += n
        push(u.id, "notification:new", notifJson(n))
        return n
    }

    internal fun notifJson(n: Notif) = obj(
        "id" to n.id, "title" to n.title, "body" to n.body, "type" to n.type, "isRead" to n.isRead,
        "createdAt" to n.createdAt, "data" to n.data,
    )

    private fun verifyPage(ref: String, sig: String?): MockResponse {
        val r = receipts[ref] ?: return htmlPage(404, "رسید پیدا نشد", "رسیدی با شمارهٔ $ref ثبت نشده است.")
        if (!sigMatches(r, sig)) return htmlPage(200, "رسید نامعتبر", "امضای این رسید درست نیست؛ ممکن است دستکاری شده باشد.", listOf("شمارهٔ پیگیری" to ref))
        return htmlPage(200, "رسید معتبر است", "این رسید را سرور کیف پول صادر و امضا کرده است.", listOf(
            "شمارهٔ پیگیری" to r.reference, "مبلغ" to "${r.amount / 10} تومان (${faWords(r.amount / 10)} تومان)",
            "زمان" to r.completedAt, "پرداخت‌کننده" to (r.payerName ?: "—"), "گیرنده" to (r.payeeName ?: "—"),
        ))
    }

    // ---------- websocket (Engine.IO v4 framing) ----------

    private class Sock(val ws: WebSocket, val sid: String) {
        @Volatile var userId: String? = null
        @Volatile var pingAt = 0L
        @Volatile var pongAt = 0L
    }

    private val socks = CopyOnWriteArrayList<Sock>()

    private fun upgrade(req: RecordedRequest): MockResponse {
        if (req.getHeader("Upgrade")?.equals("websocket", true) != true) invalid("این نشانی فقط اتصال وب‌سوکت می‌پذیرد")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var sock: Sock? = null
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val s = Sock(webSocket, randomAlnum(20)).also { sock = it; socks += it }
                webSocket.send("0" + obj("sid" to s.sid, "upgrades" to emptyList<String>(), "pingInterval" to pingIntervalMillis, "pingTimeout" to pingTimeoutMillis))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val s = sock ?: return
                when {
                    text == "3" -> s.pongAt = now()
                    text == "2" -> webSocket.send("3")
                    // An Engine.IO close packet ("1") and a Socket.IO namespace disconnect ("41")
                    // both close the whole websocket here. A Socket.IO server treats "41" as
                    // leaving only that namespace and keeps the Engine.IO connection open.
                    text == "1" || text.startsWith("41") -> webSocket.close(1000, null)
                    // Only the default namespace is handled. The token is read from the JSON right
                    // after "40", so a connect packet for a named namespace ("40/name,{...}") does
                    // not parse, yields no token and is refused with a "44" frame for the default
                    // namespace. A Socket.IO server would answer within the named namespace.
                    text.startsWith("40") -> {
                        val token = runCatching { Json.parseToJsonElement(text.substring(2)).jsonObject["token"]?.jsonPrimitive?.content }.getOrNull()
                        val uid = synchronized(lock) { token?.let { socketTokens.remove(it) }?.takeIf { it.second > now() }?.first }
                        if (uid == null) webSocket.send("44" + obj("message" to "توکن اتصال نامعتبر یا منقضی است"))
                        else { s.userId = uid; webSocket.send("40" + obj("sid" to randomAlnum(20))) }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                sock?.let { socks.remove(it) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sock?.let { socks.remove(it) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sock?.let { socks.remove(it) } }
        })
    }

    private fun pingSockets() {
        val t = now()
        for (s in socks) runCatching {
            // (A server-side socket has no Call, so WebSocket.cancel() is not usable here.)
            if (s.pingAt > s.pongAt && t - s.pingAt > pingTimeoutMillis) { s.ws.close(1001, "ping timeout"); socks.remove(s) }
            else { s.pingAt = t; s.ws.send("2") }
        }
    }

    /** Sends `42["event",payload]` to every authenticated socket of the user. */
    internal fun push(userId: String, event: String, payload: JsonObject) {
        val frame = "42" + JsonArray(listOf(JsonPrimitive(event), payload))
        socks.filter { it.userId == userId }.forEach { it.ws.send(frame) }
    }

    private fun dropSockets(userId: String) = socks.filter { it.userId == userId }.forEach {
        it.ws.send("41")
        it.ws.close(1000, "session revoked")
        socks.remove(it)
    }

    // ---------- test-setup helpers (an admin panel would do these on the real server) ----------

    /** An existing user with a PIN and no known device, so the first PIN login needs no device code. */
    fun createUser(phone: String, pin: String, firstName: String, lastName: String, balanceRial: Long = 0): Unit = synchronized(lock) {
        val p = normPhone(phone) ?: throw IllegalArgumentException("bad phone $phone")
        require(pin.matches(Regex("^\\d{4}$"))) { "PIN must be 4 digits" }
        require(userByPhone(p) == null) { "user $p exists" }
        val u = User(randomId("usr"), p, firstName, lastName, iso(), newWallet("USER", "$firstName $lastName", balanceRial))
        u.pinHash = pinHash(u, pin)
        users[u.id] = u
    }

    /** A verified store with its own wallet, run by the user [ownerPhone] if given; returns its pay code "KRNL" + 8 characters. */
    fun createMerchant(storeName: String, category: String = "فروشگاه عمومی", ownerPhone: String? = null): String = synchronized(lock) {
        val m = Merchant(randomId("mer"), storeName, category, iso(), newWallet("MERCHANT", storeName))
        m.ownerId = ownerPhone?.let { userByPhone(normPhone(it) ?: it)?.id ?: throw IllegalArgumentException("no user $it") }
        merchants[m.id] = m
        m.code
    }

    /** The balance in rial of the user with this phone, or of the wallet with this card number or merchant code. */
    fun balanceOf(code: String): Long = synchronized(lock) {
        normPhone(code)?.let { userByPhone(it) }?.let { return it.wallet.balance }
        (users.values.map { it.wallet } + merchants.values.map { it.wallet }).first { it.cardNumber == code }.balance
    }

    /** Revokes every refresh and access token of the user and closes its sockets. */
    fun revokeSessions(phone: String): Unit = synchronized(lock) {
        val u = userByPhone(normPhone(phone) ?: phone) ?: throw IllegalArgumentException("no user $phone")
        access.values.removeIf { it.userId == u.id }
        refresh.values.removeIf { it.userId == u.id }
        socketTokens.values.removeIf { it.first == u.id }
        dropSockets(u.id)
    }

    /** A completed DEPOSIT into the user's wallet, announced over its sockets. */
    fun credit(phone: String, rial: Long, description: String): Unit = synchronized(lock) {
        require(rial > 0)
        val u = userByPhone(normPhone(phone) ?: phone) ?: throw IllegalArgumentException("no user $phone")
        val ref = newReference(::referenceTaken)
        val e = post(u.wallet, "DEPOSIT", rial, true, description, ref) { payeeCode = u.wallet.cardNumber }
        val r = ReceiptRec(ref, "DEPOSIT", "TOPUP", rial, e.completedAt!!, "درگاه بانکی", null, u.fullName, u.wallet.cardNumber,
            description, null, null, sign(ref, rial, e.completedAt!!))
        receipts[ref] = r
        pushReceived(u.id, e, r)
    }


    fun sendNotification(phone: String, title: String, body: String, type: String = "SYSTEM_ALERT"): Unit = synchronized(lock) {
        val u = userByPhone(normPhone(phone) ?: phone) ?: throw IllegalArgumentException("no user $phone")
        addNotification(u, title, body, type)
    }

    /** A support agent answers the ticket; the owner gets a notification whose data carries the ticket id. */
    fun staffReply(ticketId: String, message: String): Unit = synchronized(lock) {
        val t = tickets[ticketId] ?: throw IllegalArgumentException("no ticket $ticketId")
        t.messages += TicketMsgRec(randomId("msg"), message, true, iso(), "پشتیبانی")
        t.status = "ANSWERED"
        val u = users.getValue(t.userId)
        addNotification(u, "پاسخ پشتیبانی", "به تیکت «${t.subject}» پاسخ داده شد", "SYSTEM_ALERT",
            obj("kind" to "TICKET_REPLY", "ticketId" to t.id).toString())
    }

    /** The civil-registry identity of [nationalCode] on an existing user, as a finished KYC leaves it. */
    fun verifyIdentity(phone: String, nationalCode: String): Unit = synchronized(lock) {
        val u = userByPhone(normPhone(phone) ?: phone) ?: throw IllegalArgumentException("no user $phone")
        val identity = registry[nationalCode] ?: throw IllegalArgumentException("no registry entry $nationalCode")
        u.firstName = identity.getValue("firstName")
        u.lastName = identity.getValue("lastName")
        u.fatherName = identity["fatherName"]
        u.birthDate = identity["birthDate"]
        u.nationalCode = nationalCode
        u.identityVerifiedAt = iso()
    }

    /** Publishes a new app build on the release feed. */
    fun publishRelease(version: String, versionCode: Int): Unit = synchronized(lock) { release = version to versionCode }

    internal fun pinHash(u: User, pin: String) = b64url(hmac(secret, "pin|${u.id}|$pin"))

    private fun loadRegistry(): Map<String, Map<String, String>> {
        val text = StubServer::class.java.getResourceAsStream("/stub-registry.json")?.use { it.readBytes().decodeToString() } ?: return emptyMap()
        return Json.parseToJsonElement(text).jsonObject.filterKeys { !it.startsWith("_") }
            .mapValues { (_, v) -> v.jsonObject.mapValues { it.value.jsonPrimitive.content } }
    }
}

/** Manual runs: starts the server (port from STUB_PORT, else a free one), adds a sample store, prints the base URL and blocks. */
fun main() {
    val server = StubServer().start(System.getenv("STUB_PORT")?.toIntOrNull() ?: 0)
    val code = server.createMerchant("فروشگاه نمونه", "سوپرمارکت")
    println(server.baseUrl)
    println("sample merchant pay code: $code")
    Thread.currentThread().join()
}
