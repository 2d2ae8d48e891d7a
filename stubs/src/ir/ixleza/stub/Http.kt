// Replacement backend server for tests and local runs; the real one can't be had.
// This file: request parsing, the JSON envelope, routing and response builders.
package ir.ixleza.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A failed call: rendered as `{"success":false,"error":{code,message}}` with [status]. */
internal class ApiFail(val status: Int, val code: String, message: String) : RuntimeException(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiFail(status, code, message)
internal fun invalid(message: String): Nothing = fail(400, "VALIDATION_ERROR", message)

/** One request as a handler sees it. */
internal class Call(val req: RecordedRequest, val params: Map<String, String>) {
    var userOrNull: User? = null
    val user: User get() = userOrNull ?: fail(401, "UNAUTHORIZED", "ابتدا وارد حساب خود شوید")
    val url = req.requestUrl!!

    fun query(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = req.getHeader(name)
    val deviceId: String get() = header("X-Device-Id")?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown-device"

    val body: JsonObject by lazy {
        val text = req.body.clone().readUtf8()
        // A blank body or a JSON null (an optional body left out) reads as an empty object.
        when (val el = if (text.isBlank()) JsonNull else runCatching { Json.parseToJsonElement(text) }.getOrNull()) {
            is JsonObject -> el
            JsonNull -> JsonObject(emptyMap())
            else -> invalid("بدنهٔ درخواست JSON معتبر نیست")
        }
    }

    private fun prim(name: String) = body[name] as? JsonPrimitive
    fun str(name: String): String? = prim(name)?.takeIf { it.isString }?.content
    fun text(name: String, label: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("$label الزامی است")
    fun long(name: String): Long? = prim(name)?.let { p -> if (p.isString) en(p.content).toLongOrNull() else p.longOrNull }
    fun obj(name: String): JsonObject? = body[name] as? JsonObject
    fun queryInt(name: String, default: Int, range: IntRange): Int {
        val v = query(name) ?: return default
        return v.toIntOrNull()?.takeIf { it in range } ?: invalid("پارامتر $name نامعتبر است")
    }
}

/** Builds a JSON object from pairs; null values are left out, as the app omits them too. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

internal fun jsonResponse(status: Int, body: JsonElement): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun ok(data: Any?) = jsonResponse(200, obj("success" to true, "data" to (data ?: JsonObject(emptyMap()))))
internal fun errorResponse(e: ApiFail) =
    jsonResponse(e.status, obj("success" to false, "error" to obj("code" to e.code, "message" to (e.message ?: "خطای نامشخص"))))

internal fun textResponse(status: Int, text: String) =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(text)

internal fun bytesResponse(contentType: String, bytes: ByteArray, vararg headers: Pair<String, String>): MockResponse {
    val r = MockResponse().setResponseCode(200).setHeader("Content-Type", contentType).setBody(Buffer().write(bytes))
    headers.forEach { (k, v) -> r.setHeader(k, v) }
    return r
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** A small right-to-left page; [rows] are label/value pairs shown in a table. */
internal fun htmlPage(status: Int, title: String, message: String, rows: List<Pair<String, String>> = emptyList()): MockResponse {
    val table = if (rows.isEmpty()) "" else rows.joinToString("", "<table>", "</table>") { (k, v) -> "<tr><th>${esc(k)}</th><td>${esc(v)}</td></tr>" }
    val html = """<!doctype html><html lang="fa" dir="rtl"><head><meta charset="utf-8">
        |<meta name="viewport" content="width=device-width,initial-scale=1"><title>${esc(title)}</title>
        |<style>body{font-family:sans-serif;max-width:32em;margin:2em auto;padding:0 1em}th{text-align:right;padding-left:1em}</style></head>
        |<body><h1>${esc(title)}</h1><p>${esc(message)}</p>$table</body></html>""".trimMargin()
    return MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
}

/** A route such as `api/v1/tickets/{id}`; [handler] returns a MockResponse or the `data` of a success envelope. */
internal class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call) -> Any?) {
    private val parts = pattern.trim('/').split('/')
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) out[p.trim('{', '}')] = s else if (p != s) return null
        }
        return out
    }
}
