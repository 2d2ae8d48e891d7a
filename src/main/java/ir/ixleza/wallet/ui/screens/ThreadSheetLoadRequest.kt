package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.TicketData

// دریافت رشتهٔ کامل پیام‌های یک تیکت از سرور.
internal class ThreadSheetLoadRequest(private val ticketId: String) {
    /**
     * Returns the raw response, not wrapped by callApi, so the caller handles failures.
     */
    suspend operator fun invoke(): ApiResponse<TicketData> =
        ServiceLocator.api.ticket(ticketId)
}
