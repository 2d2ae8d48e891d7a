/*
 * OkHttp interceptor that adds device id and name headers to every outgoing request, replacing
 * same-named headers, before passing it down the chain.
 */
package ir.ixleza.wallet.data

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = Session.access()
        val builder = request.newBuilder()
            .header("X-Device-Id", DeviceId.get())
            .header("X-Device-Name", DeviceName.get())
        // With no session token, the request goes out without an Authorization header.
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(builder.build())
    }
}
