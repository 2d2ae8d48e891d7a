package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.TxnListData

/** First page of transactions, limited to a single entry. */
private class TransactionsRequest : suspend () -> ApiResponse<TxnListData> {
    /**
     * Page 1 with one entry, so at most one transaction is returned.
     */
    override suspend fun invoke(): ApiResponse<TxnListData> = ServiceLocator.api.transactions(1, 1)
}
