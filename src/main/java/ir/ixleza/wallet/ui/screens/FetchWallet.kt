package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.WalletInfo

/**
 * Calls the API directly without callApi; callers handle the ApiResponse themselves.
 */
internal suspend fun fetchWallet(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
