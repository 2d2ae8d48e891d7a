package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.WalletInfo

/**
 * Loads the wallet info from the API.
 * Calls the API directly without callApi; callers handle the ApiResponse themselves.
 * Suspends. Any exception from the api call reaches the caller uncaught.
 */
internal suspend fun fetchWallet(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
