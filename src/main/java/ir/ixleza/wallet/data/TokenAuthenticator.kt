package ir.ixleza.wallet.data

import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401, refreshes the tokens once through [plainClient] (which has no authenticator) and
 * retries the request with the new access token; a refused refresh ends the session.
 */
class TokenAuthenticator(
    private val plainClient: OkHttpClient,
    private val json: Json,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // One refresh per request: a second 401 after the retry gives up.
        if (response.priorResponse != null) return null
        synchronized(this) {
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            val current = Session.access()
            // Another call refreshed meanwhile: retry with its token.
            if (current != null && current != sent) return withToken(response, current)
            val refreshToken = Session.currentRefresh() ?: return null
            val fresh = refresh(refreshToken)
            if (fresh == null) {
                Session.expire()
                return null
            }
            Session.save(fresh.accessToken, fresh.refreshToken)
            return withToken(response, fresh.accessToken)
        }
    }

    private fun withToken(response: Response, token: String): Request =
        response.request.newBuilder().header("Authorization", "Bearer $token").build()

    /** The new tokens, or null when the server refused the refresh token. */
    private fun refresh(refreshToken: String): RefreshData? {
        val body = json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken))
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${ServerConfig.baseUrl()}/api/v1/auth/refresh")
            .header("X-Device-Id", DeviceId.get())
            .post(body)
            .build()
        plainClient.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) return null
            val env = json.decodeFromString(ApiResponse.serializer(RefreshData.serializer()), text)
            return env.data?.takeIf { env.success && it.accessToken.isNotEmpty() && it.refreshToken.isNotEmpty() }
        }
    }
}
