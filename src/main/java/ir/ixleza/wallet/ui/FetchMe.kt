package ir.ixleza.wallet.ui

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.MeData
import ir.ixleza.wallet.data.ServiceLocator

/**
 * The ApiResponse is returned as is; MeData is not unwrapped here.
 */
private suspend fun fetchMe(): ApiResponse<MeData> = ServiceLocator.api.me()
