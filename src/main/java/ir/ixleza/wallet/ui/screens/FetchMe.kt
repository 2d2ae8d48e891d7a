package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.MeData
import ir.ixleza.wallet.data.ServiceLocator

/**
 * Calls the API directly without callApi; callers handle the ApiResponse themselves.
 * The ApiResponse is returned as is; MeData is not unwrapped here.
 */
internal suspend fun fetchMe(): ApiResponse<MeData> = ServiceLocator.api.me()
