/*
 * Loads the user's support tickets into a list and lets them start a new ticket, open one ticket's
 * message thread, or jump to receipt verification. The reload lambda in SupportScreen is the only
 * way the list is refreshed. It runs once on entry and again after NewTicketForm creates a ticket
 * or ThreadSheet posts a reply. Which thread is open is held in openId. The card taps, the pending
 * id from the caller and the sheet's dismiss all write to it.
 */
package ir.ixleza.wallet.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.CreateTicketBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Ticket
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.coroutines.launch

/** The ticket categories the app knows; GENERAL is the default. */
private val CATEGORIES = listOf("GENERAL" to "عمومی", "TRANSACTION_REPORT" to "گزارش تراکنش")

/**
 * Support: the user's tickets (`GET tickets`), a new-ticket form, the thread sheet of one ticket and
 * the receipt verification entry. [pendTicketId] (from the "view ticket" overlay) opens that thread.
 */
@Composable
fun SupportScreen(onVerifyReceipt: (ref: String, sig: String?) -> Unit, pendTicketId: String?, onClearPend: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val openId = remember { mutableStateOf<String?>(null) }
    val composing = remember { mutableStateOf(false) }
    // Maps the outcome to state. Success replaces the list and clears the error. A server error or
    // network failure only sets the error and keeps the previously loaded tickets on screen.
    val reload: suspend () -> Unit = {
        when (val r = callApi { ServiceLocator.api.tickets() }) {
            is ApiOutcome.Ok -> { tickets.value = r.data.tickets; error.value = null }
            is ApiOutcome.Err -> error.value = r.message
            is ApiOutcome.Fail -> error.value = "ارتباط با سرور برقرار نشد"
        }
    }
    // Keyed on Unit, so the first fetch runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { reload() }
    // Keyed on the pending id. Once the id is copied into openId, onClearPend lets the caller
    // reset it to null. That reruns this effect with nothing to do, and lets the same id open the
    // thread again later.
    LaunchedEffect(pendTicketId) {
        if (pendTicketId != null) {
            openId.value = pendTicketId
            onClearPend()
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("پشتیبانی", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toggles the form. Hiding it removes NewTicketForm from composition, so its
            // remembered subject, category and message are discarded.
            Button(onClick = { composing.value = !composing.value }) { Text("تیکت جدید") }
            // An empty reference and a null signature open verification with nothing prefilled.
            OutlinedButton(onClick = { onVerifyReceipt("", null) }) { Text("استعلام رسید") }
        }
        // Reload is launched in this screen's scope, not the form's, so it is not tied to the form
        // that has just closed itself.
        if (composing.value) NewTicketForm(composing) { scope.launch { reload() } }
        error.value?.let { ErrorBanner(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys cards by ticket id so they keep their identity across reloads; LazyColumn
            // requires these keys to be unique.
            items(tickets.value, key = { it.id }) { t ->
                Card(Modifier.fillMaxWidth().clickable { openId.value = t.id }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(t.subject, fontWeight = FontWeight.Bold)
                        // Any status other than ANSWERED is shown with the open label.
                        Text(
                            "${if (t.status == "ANSWERED") "پاسخ داده شد" else "باز"} · ${Fmt.fa(t.count.messages)} پیام · ${Fmt.jalaliDate(t.createdAt)}",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
    // Placed after the Column so the modal sheet draws over the list. A reply triggers reload, so
    // the card's message count updates.
    openId.value?.let { id ->
        ThreadSheet(id, onDismiss = { openId.value = null }, onReplied = { scope.launch { reload() } })
    }
}

/** Subject, category and first message → `POST tickets`; [onCreated] reloads the list. */
@Composable
private fun NewTicketForm(open: MutableState<Boolean>, onCreated: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val subject = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("GENERAL") }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input past 120 characters is cut off, pasted text included, so the subject never
            // exceeds that length.
            OutlinedTextField(subject.value, { subject.value = it.take(120) }, Modifier.fillMaxWidth().testTag("ticket-subject"),
                label = { Text("موضوع") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CATEGORIES.forEach { (key, label) ->
                    FilterChip(category.value == key, { category.value = key }, label = { Text(label) })
                }
            }
            // The message body is capped the same way, at 2000 characters.
            OutlinedTextField(message.value, { message.value = it.take(2000) }, Modifier.fillMaxWidth().testTag("ticket-message"),
                label = { Text("متن پیام") }, minLines = 3)
            Button(
                onClick = {
                    scope.launch {
                        sending.value = true
                        // Both fields are trimmed on send. The enabled check uses isNotBlank, so
                        // neither trimmed field can be empty here.
                        val body = CreateTicketBody(subject.value.trim(), category.value, message.value.trim())
                        // Success closes the form and reloads the list. Either failure only shows
                        // a toast and leaves the typed fields in place for another try.
                        when (val r = callApi { ServiceLocator.api.ticketCreate(body) }) {
                            is ApiOutcome.Ok -> { open.value = false; onCreated() }
                            is ApiOutcome.Err -> Toast.makeText(ctx, r.message, Toast.LENGTH_SHORT).show()
                            is ApiOutcome.Fail -> Toast.makeText(ctx, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show()
                        }
                        sending.value = false
                    }
                },
                enabled = !sending.value && subject.value.isNotBlank() && message.value.isNotBlank(),
            ) { Text("ارسال تیکت") }
        }
    }
}
