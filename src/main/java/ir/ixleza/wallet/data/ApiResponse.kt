package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * لفافهٔ یکنواخت پاسخ‌های JSON سرور. در صورت `success == false` شی [ApiError]
 * با `code`/`message` در `error` می‌آید.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)
