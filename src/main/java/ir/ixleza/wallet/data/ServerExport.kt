package ir.ixleza.wallet.data

import android.content.Context
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * دریافت خروجی اکسل تراکنش‌ها از سرور (`/api/v1/transactions/export`).
 * شناسهٔ گزارش از Content-Disposition سرور خوانده می‌شود و اگر نبود، همان الگو محلی تولید می‌شود.
 */
object ServerExport {

    /** MIME فایل xlsx. */
    const val XLSX_MIME =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /** مقدار پارامتر `type` برای سرور؛ بدون فیلتر → null. */
    fun serverTypeParam(bucket: String?): String? = when (bucket) {
        // An empty bucket is treated like null, so no type filter is sent.
        null, "" -> null
        "COUPON" -> "REFERRAL_VOUCHER" // کوپن در سرور با نام REFERRAL_VOUCHER فیلتر می‌شود
        else -> bucket
    }

    /** الگوی `RPT-yyMMdd-HHmmss` به وقت UTC. */
    fun mintSerial(): String = "RPT-" + LocalDateTime.now(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("yyMMdd-HHmmss"))

    /** `filename="…RPT-…"` → شناسهٔ گزارش؛ نداشت → null. */
    internal fun serialFromDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // Takes the first RPT- run and cuts it at the first dot, e.g.
        // filename="Wallet-Report-RPT-240101-120000.xlsx" gives RPT-240101-120000.
        val id = Regex("""RPT-[0-9A-Za-z._-]+""").find(header)?.value
            ?.substringBefore('.')
            ?.replace(Regex("""[^0-9A-Za-z._-]"""), "")
        return id?.takeIf { it.isNotEmpty() }
    }

    class ExcelResult(val file: File, val serial: String)

    /** null = پاسخ ناموفق، فایل خالی یا خطا. */
    suspend fun downloadExcel(ctx: Context, typeBucket: String? = null): ExcelResult? =
        withContext(Dispatchers.IO) {
            try {
                val url = buildString {
                    append(ServerConfig.baseUrl()).append("/api/v1/transactions/export?format=xlsx")
                    serverTypeParam(typeBucket)?.let { append("&type=").append(it) }
                }
                val call = ServiceLocator.sharedAuthedClient()
                    .newCall(Request.Builder().url(url).build())
                call.execute().use { r: Response ->
                    if (!r.isSuccessful) return@withContext null
                    val body = r.body ?: return@withContext null
                    val serial = serialFromDisposition(r.header("Content-Disposition"))
                        ?: mintSerial()
                    val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
                    // The serial is part of the file name, so a repeated serial overwrites the
                    // earlier file.
                    val file = File(dir, "Wallet-Report-$serial.xlsx")
                    body.byteStream().use { input -> file.outputStream().use { out -> input.copyTo(out) } }
                    // A body under 128 bytes is treated as no report and gives null, while the
                    // written file stays in the cache.
                    if (file.length() < 128) null else ExcelResult(file, serial)
                }
            } catch (e: Exception) {
                null
            }
        }

}
