package ir.ixleza.wallet.data

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

/**
 * Runs one API call and maps it to an [ApiOutcome]: a successful envelope with data is Ok; an
 * HTTP error is Err with code "HTTP_<status>" and the server's error message and code; a
 * `success == false` envelope is Err with the server's code; anything thrown is Fail.
 */
suspend fun <T> callApi(block: suspend () -> ApiResponse<T>): ApiOutcome<T> = try {
    val r = block()
    val data = r.data
    if (r.success && data != null) {
        ApiOutcome.Ok(data)
    } else {
        val err = r.error ?: ApiError()
        ApiOutcome.Err(err.code, err.message, r.error?.code)
    }
} catch (e: CancellationException) {
    throw e
} catch (e: HttpException) {
    val err = try {
        e.response()?.errorBody()?.string()?.let {
            ServiceLocator.json.decodeFromString(ApiResponse.serializer(JsonElement.serializer()), it).error
        }
    } catch (_: Exception) {
        null
    }
    ApiOutcome.Err("HTTP_${e.code()}", err?.message ?: ApiError().message, err?.code)
} catch (e: Exception) {
    ApiOutcome.Fail(e)
}
