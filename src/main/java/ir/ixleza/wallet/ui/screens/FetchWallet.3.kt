package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.WalletInfo

/** Loads the wallet info from the API. */
private suspend fun fetchWallet(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
