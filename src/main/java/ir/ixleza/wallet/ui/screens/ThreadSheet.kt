/*
 * Shows one ticket's thread in a modal bottom sheet. ThreadSheet fetches the ticket once per
 * ticketId, then draws the title, error, spinner, message list and reply box from its thread,
 * error and sending states. The reply box appears only after the ticket has loaded. Sending a
 * reply is handed to ThreadSheetReply together with those states and the onReplied callback.
 * MessageBubble draws a single TicketMsg as a bubble aligned by sender.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.Ticket
import ir.ixleza.wallet.data.TicketMsg
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.coroutines.launch

/** One ticket's messages in a bottom sheet, with a reply box (`POST tickets/{id}`). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ThreadSheet(ticketId: String, onDismiss: () -> Unit, onReplied: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val thread = remember { mutableStateOf<Ticket?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reply = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Keyed on ticketId, so the fetch runs when the sheet opens and again only if a different id
    // is passed in.
    LaunchedEffect(ticketId) {
        // The request object is invoked inside callApi, and a successful result's data carries the
        // ticket.
        when (val r = callApi { ThreadSheetLoadRequest(ticketId)() }) {
            is ApiOutcome.Ok -> thread.value = r.data.ticket
            is ApiOutcome.Err -> error.value = r.message
            is ApiOutcome.Fail -> error.value = "ارتباط با سرور برقرار نشد"
        }
    }
    // Dismissing the sheet only calls onDismiss; the caller removes the sheet by clearing its open
    // id.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val t = thread.value
            Text(t?.subject.orEmpty(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            error.value?.let { ErrorBanner(it) }
            // The spinner shows only while neither the ticket nor an error has arrived. After a
            // failure the banner replaces it.
            if (t == null && error.value == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            val msgs = t?.messages.orEmpty()
            // Capped at 420 dp, so a long thread scrolls inside the list while the reply field
            // below stays reachable.
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items are addressed by index with a null key, so rows are identified by their
                // position, not by message id.
                items(msgs.size, null, ThreadSheetItemContentType(ThreadSheetNullContentType, msgs)) { i ->
                    ThreadSheetItemContent(msgs)(this, i)
                }
            }
            // No reply controls appear until the ticket loads, so a failed load leaves only the
            // error.
            if (t != null) {
                OutlinedTextField(reply.value, { reply.value = it.take(2000) }, Modifier.fillMaxWidth().testTag("ticket-reply"),
                    label = { Text("پاسخ شما") })
                Button(
                    onClick = { scope.launch { ThreadSheetReply(sending, ticketId, reply, thread, ctx, onReplied)(this) } },
                    enabled = !sending.value && reply.value.isNotBlank(),
                ) { Text("ارسال پاسخ") }
            }
        }
    }
}

/** A chat bubble: the user's own messages on one side, support's on the other, with the sender. */
@Composable
internal fun MessageBubble(msg: TicketMsg) {
    // Start and End follow the layout direction, so in a right-to-left layout staff messages sit
    // on the left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (msg.isStaff) Arrangement.End else Arrangement.Start) {
        // Bubbles wrap at 300 dp. The background comes before the padding, so the colour fills the
        // padded area too.
        Box(
            Modifier.widthIn(max = 300.dp)
                .background(
                    if (msg.isStaff) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer,
                    RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
        ) {
            Column {
                // Uses the sender's name when present; otherwise shows a fixed label chosen by
                // isStaff.
                Text(msg.sender?.name ?: if (msg.isStaff) "پشتیبانی" else "شما", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(msg.message, fontSize = 14.sp)
                Text(Fmt.jalaliDate(msg.createdAt), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
