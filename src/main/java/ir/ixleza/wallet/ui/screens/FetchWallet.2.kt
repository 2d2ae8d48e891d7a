package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.WalletInfo
import ir.ixleza.wallet.data.ServiceLocator

/**
 * Suspends. Any exception from the api call reaches the caller uncaught.
 */
private suspend fun fetchWallet(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
