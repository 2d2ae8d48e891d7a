/*
 * Requests only the first page of transactions, at most 20 entries, and returns the raw response.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.TxnListData

internal suspend fun fetchTransactions(): ApiResponse<TxnListData> = ServiceLocator.api.transactions(page = 1, limit = 20)
