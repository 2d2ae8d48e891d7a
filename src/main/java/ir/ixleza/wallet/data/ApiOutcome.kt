package ir.ixleza.wallet.data

/**
 * نتیجهٔ یک فراخوانی API.
 */
sealed class ApiOutcome<out T> {
    /**
     * Err and Fail extend ApiOutcome<Nothing>, so covariance lets them stand for any T.
     */
    data class Ok<T>(val data: T) : ApiOutcome<T>()

    /**
     * خطای گزارش‌شده با [code] و [message]؛ [apiCode] اختیاری است.
     */
    data class Err(val code: String, val message: String, val apiCode: String? = null) :
        ApiOutcome<Nothing>()

    /** خطا به‌صورت استثنا. */
    data class Fail(val e: Throwable) : ApiOutcome<Nothing>()
}
