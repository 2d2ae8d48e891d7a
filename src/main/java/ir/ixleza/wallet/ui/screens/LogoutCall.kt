package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.LogoutBody
import ir.ixleza.wallet.data.MessageData
import ir.ixleza.wallet.data.ServiceLocator

/** API call to invalidate the refresh token server-side (best effort). */
internal class LogoutCall(private val refreshToken: String) : suspend () -> ApiResponse<MessageData> {
    /**
     * The refresh token goes in the request body. The response is returned as is.
     */
    override suspend fun invoke(): ApiResponse<MessageData> =
        ServiceLocator.api.logout(LogoutBody(refreshToken))
}
