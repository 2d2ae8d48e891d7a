/*
 * Keeps a background loop that fetches a short-lived socket token over authenticated HTTP, opens a
 * websocket with it, and hands decoded server events to caller-supplied callbacks. start cancels
 * any previous loop through stop and then launches run on an IO scope. run alternates
 * fetchSocketToken and connectOnce; connectOnce suspends until the socket fails or closes, and run
 * then waits and retries. The connected flag is written both from OkHttp listener threads and from
 * stop.
 */
package ir.ixleza.wallet.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlin.coroutines.resume

/**
 * Real-time notification channel over an Engine.IO v4 websocket to
 * `wss://…/?EIO=4&transport=websocket&XTransformPort=3003`:
 * handshake `0{…}` → send `40{"token":<socketToken>}` → server `40 …` (ready) /
 * `44 …` (auth error → reconnect with a fresh token) / `42["event", data]` (events).
 * `2` (ping) → reply `3`.
 *
 * Reconnects with 1s→15s backoff, re-fetching the token each time.
 */
object Realtime {
    /** True only after the handshake completes. */
    @Volatile var connected: Boolean = false
        private set

    /**
     * Callbacks run on the OkHttp listener thread. They get only the second element of an event
     * array, and only when that element is a JSON object.
     */
    class Events(val onPaymentReceived: (JsonObject) -> Unit, val onNotificationNew: (JsonObject) -> Unit)

    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    fun start(events: Events) {
        stop()
        job = scope.launch { run(events) }
    }

    fun stop() {
        job?.cancel()
        job = null
        connected = false
    }

    private suspend fun fetchSocketToken(): String? {
        // The authed client refreshes an expired access token, so the loop does not retry with it.
        val http = ServiceLocator.sharedAuthedClient()
        val req = Request.Builder()
            .url("${ServerConfig.baseUrl()}/api/v1/realtime/socket-token")
            .header("Authorization", "Bearer ${Session.access() ?: return null}")
            .header("X-Device-Id", DeviceId.get())
            .build()
        return try {
            // use closes the response on every path. This includes the early returns inside the
            // lambda, which return null from the whole function.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string() ?: return null
                val root = ServiceLocator.json.parseToJsonElement(text).jsonObject
                // success is compared as text, so a JSON boolean true and the string "true" both
                // pass.
                if (root["success"]?.jsonPrimitive?.content != "true") return null
                root["data"]?.jsonObject?.get("socketToken")?.jsonPrimitive?.content
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The http scheme maps to ws and https maps to wss. A trailing slash on the base is dropped
     * before the query is appended, so only one slash separates them.
     */
    private fun wsUrl(): String =
        ServerConfig.baseUrl()
            .replace("https://", "wss://")
            .replace("http://", "ws://")
            .trimEnd('/') + "/?EIO=4&transport=websocket&XTransformPort=3003"

    private suspend fun run(events: Events) {
        var delayMs = 1_000L
        while (true) {
            val token = fetchSocketToken()
            if (token != null) {
                // Any exception from the session becomes false, so the loop keeps running. In that
                // case the backoff is not reset.
                val handshakeDone = try {
                    connectOnce(token, events)
                } catch (_: Exception) {
                    /* ignore; reconnect */
                    false
                }
                connected = false
                // A session that reached the ready frame resets the backoff. Token failures and
                // sessions that end before ready keep growing it.
                if (handshakeDone) delayMs = 1_000L
            }
            delay(delayMs)
            // With repeated failures the waits are 1s, 2s, 4s, 8s and then 15s each time. After a
            // ready session the wait is 1s, and the next one is 2s.
            delayMs = minOf(delayMs * 2, 15_000L)
        }
    }

    /** One websocket session. Returns true if the handshake completed. */
    private suspend fun connectOnce(token: String, events: Events): Boolean {
        val http = OkHttpClient()
        val request = Request.Builder().url(wsUrl()).build()
        var handshakeDone = false

        // Suspends until onFailure or onClosed resumes it, or the coroutine is cancelled. The
        // isActive checks keep it from being resumed twice.
        suspendCancellableCoroutine<Unit> { cont ->
            val ws = http.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    when {
                        // Handshake → send 40 auth
                        text.startsWith("0{") -> webSocket.send("40{\"token\":\"$token\"}")
                        // Server ready
                        text.startsWith("40") -> {
                            connected = true
                            handshakeDone = true
                        }
                        // Auth error — close; the outer loop reconnects with a fresh token
                        text.startsWith("44") -> webSocket.close(1000, "auth")
                        // Only an exact "2" is a ping. Longer frames that start with 2 fall
                        // through and are ignored.
                        text == "2" -> webSocket.send("3") // ping → pong
                        text.startsWith("42") -> {
                            try {
                                // substring(2) drops the 42 prefix, which leaves an array of the
                                // event name and its payload.
                                val arr = Json.parseToJsonElement(text.substring(2))
                                if (arr is JsonArray && arr.isNotEmpty()) {
                                    val event = arr[0].jsonPrimitive.content
                                    // If the payload is missing or is not an object, data is null
                                    // and the event is silently dropped.
                                    val data = arr.getOrNull(1) as? JsonObject
                                    when (event) {
                                        "payment:received" -> data?.let { events.onPaymentReceived(it) }
                                        "notification:new" -> data?.let { events.onNotificationNew(it) }
                                    }
                                }
                            } catch (_: Exception) { /* malformed event payload; ignore */ }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (cont.isActive) cont.resume(Unit)
                }
            })
            // Cancelling the loop aborts the socket at once rather than sending a close frame.
            cont.invokeOnCancellation {
                connected = false
                ws.cancel()
            }
        }
        // Stays false if the socket ended before any 40 frame arrived.
        return handshakeDone
    }
}
