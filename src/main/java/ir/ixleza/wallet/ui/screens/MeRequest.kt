package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.MeData
import ir.ixleza.wallet.data.ServiceLocator

/** Profile screen: fetches the current user's data. */
internal class MeRequest : suspend () -> ApiResponse<MeData> {
    /**
     * No parameters. The server works out the user from the session.
     */
    override suspend fun invoke(): ApiResponse<MeData> = ServiceLocator.api.me()
}
