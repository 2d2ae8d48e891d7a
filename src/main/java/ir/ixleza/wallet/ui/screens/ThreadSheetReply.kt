/*
 * Sends the trimmed draft as a reply to one ticket and applies the server's outcome to shared
 * Compose state. The sending flag is set for the whole call, and the outcome updates the draft,
 * the thread or a toast.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ReplyTicketBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Ticket
import ir.ixleza.wallet.data.TicketData
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.CoroutineScope

// ارسال پاسخ به تیکت باز و به‌روزرسانی رشتهٔ پیام‌ها با نتیجهٔ سرور.
internal class ThreadSheetReply(
    private val sending: MutableState<Boolean>,
    private val ticketId: String,
    private val reply: MutableState<String>,
    private val thread: MutableState<Ticket?>,
    private val ctx: Context,
    private val onReplied: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        sending.value = true
        when (val r = callApi {
            // Only leading and trailing whitespace is removed before sending. The draft state
            // itself is cleared only on success.
            ServiceLocator.api.ticketReply(
                ticketId, ReplyTicketBody(reply.value.trim()),
            )
        }) {
            is ApiOutcome.Ok -> {
                reply.value = ""
                // Replaces the whole thread with the ticket the server returns instead of adding
                // the reply locally.
                thread.value = r.data.ticket
                onReplied()
            }
            is ApiOutcome.Err ->
                Toast.makeText(ctx, r.message, Toast.LENGTH_SHORT).show()
            is ApiOutcome.Fail ->
                Toast.makeText(ctx, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show()
        }
        // Runs after each of the three outcomes, so the flag is lowered whether or not the reply
        // succeeded.
        sending.value = false
    }
}
