/*
 * Shows one transaction, fetched by id or reference, with its facts, a copy button for the
 * reference, a note editor, receipt verification and a problem-report dialog. The effect keyed on
 * transactionId fills data and seeds the note draft. Until a transaction is present, the Column
 * stops after the progress bar or the error. The reference, falling back to the id, is the value
 * that the copy button, note editor, verify callback and report sender all use. The dialog's
 * reasons and text live in this screen's state, so closing and reopening the dialog keeps what was
 * entered.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.TxnDetailData
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.coroutines.launch

/** Reasons a user can tick when reporting a transaction. */
private val reportReasonChoices = listOf("این تراکنش را انجام نداده\u200cام", "مبلغ اشتباه است", "کالا یا خدمت دریافت نشد")

/**
 * One transaction by id or reference: its facts, a copy of the reference, the private note,
 * a report of a problem (a support ticket) and the receipt check.
 */
@Composable
fun TxnDetailScreen(transactionId: String, onBack: () -> Unit, onHome: () -> Unit, onVerify: (String, String?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val data = remember { mutableStateOf<TxnDetailData?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val noteDraft = remember { mutableStateOf("") }
    val noteSaving = remember { mutableStateOf(false) }
    // Switches the copy button's label. It is set on tap and handed to resetReferenceCopied in a
    // coroutine.
    val referenceCopied = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val reportBusy = remember { mutableStateOf(false) }
    // A set, so each reason is held at most once however often its box is toggled.
    val reportReasons = remember { mutableStateOf<Set<String>>(emptySet()) }
    val reportMsg = remember { mutableStateOf("") }

    // Runs again if the screen is given a different id. Success seeds the draft with the saved
    // note, so the editor starts from the server's text.
    LaunchedEffect(transactionId) {
        when (val r = callApi { ServiceLocator.api.transaction(transactionId) }) {
            is ApiOutcome.Ok -> {
                data.value = r.data
                // The transaction inside the response may be null; in that case the draft starts
                // empty.
                noteDraft.value = r.data.transaction?.note.orEmpty()
            }
            is ApiOutcome.Err -> error.value = r.message
            is ApiOutcome.Fail -> error.value = "ارتباط با سرور برقرار نشد"
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت") }
            Text("جزئیات تراکنش", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        ErrorBanner(error.value)
        val t = data.value?.transaction
        // Without a transaction, return@Column skips the rest. The bar shows only while no error
        // is set.
        if (t == null) {
            if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            return@Column
        }
        val receipt = data.value?.receipt
        val reference = t.reference ?: t.id
        Text(TxnUi.formalTitle(t), Modifier.padding(top = 8.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${Fmt.toman(t.amount)} تومان", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(Fmt.tomanWords(t.amount), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Fact("وضعیت", TxnUi.statusLabel(t.status))
                Fact("نوع", TxnUi.label(t.type, t.description))
                // Shown only when the response has a receipt that carries a rail.
                receipt?.rail?.let { Fact("مسیر", TxnUi.railLabel(it)) }
                // Uses the completion time, falling back to the creation time when completedAt is
                // null.
                Fact("تاریخ", Fmt.jalaliFull(t.completedAt ?: t.createdAt))
                t.description?.let { Fact("شرح", it) }
                // Both merchant fields default to empty, so the line still appears when one of
                // them is missing.
                t.merchant?.let { m -> Fact("پذیرنده", "${m.storeName.orEmpty()} (${m.merchantCode.orEmpty()})") }
                t.payerCode?.let { Fact("پرداخت\u200cکننده", Fmt.prettyCard(it)) }
                t.payeeCode?.let { Fact("دریافت\u200cکننده", Fmt.prettyCard(it)) }
                // The balance after is shown only for COMPLETED transactions, even if another
                // status carries a value.
                if (t.status == "COMPLETED") t.balanceAfter?.let { Fact("مانده پس از تراکنش", "${Fmt.toman(it)} تومان") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives the fact the remaining width, keeping the copy button at the
                    // row's end.
                    Fact("شماره پیگیری", reference, Modifier.weight(1f))
                    // Copies first, then flips the label, then starts the coroutine that receives
                    // the flag.
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(reference))
                        referenceCopied.value = true
                        scope.launch { resetReferenceCopied(referenceCopied) }
                    }) { Text(if (referenceCopied.value) "کپی شد" else "کپی", fontSize = 12.sp) }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth().testTag("txn-note")) {
            // A new editor each time, so a saved note becomes the next "unchanged" reference.
            TxnDetailNoteEditor(noteDraft, t.note.orEmpty(), reference, scope, ctx, data, noteSaving)()
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the receipt signature, or null when the response has no receipt.
            OutlinedButton(onClick = { onVerify(reference, receipt?.sig) }, Modifier.weight(1f)) { Text("استعلام رسید", fontSize = 12.sp) }
            OutlinedButton(onClick = { reportOpen.value = true }, Modifier.weight(1f).testTag("txn-report")) { Text("گزارش مشکل", fontSize = 12.sp) }
        }
        TextButton(onClick = onHome, Modifier.fillMaxWidth()) { Text("بازگشت به خانه") }
        Spacer(Modifier.height(24.dp))

        // The dialog is declared inside the Column but opens in its own window, so its place in
        // the layout does not matter.
        if (reportOpen.value) {
            // Taps outside the dialog and back presses are ignored while a report is sending, so
            // the dialog cannot close mid-request. The cancel button is disabled for the same
            // reason.
            AlertDialog(
                onDismissRequest = { if (!reportBusy.value) reportOpen.value = false },
                title = { Text("گزارش مشکل تراکنش") },
                text = {
                    Column {
                        reportReasonChoices.forEach { reason ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Checking adds the reason to the set and unchecking removes it;
                                // other ticked reasons are kept.
                                Checkbox(
                                    checked = reason in reportReasons.value,
                                    onCheckedChange = { on -> reportReasons.value = if (on) reportReasons.value + reason else reportReasons.value - reason },
                                )
                                Text(reason, fontSize = 12.sp)
                            }
                        }
                        OutlinedTextField(
                            value = reportMsg.value,
                            onValueChange = { reportMsg.value = it },
                            placeholder = { Text("شرح مشکل") },
                            minLines = 3,
                            modifier = Modifier.fillMaxWidth().testTag("txn-report-msg"),
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = { scope.launch { TxnReportSender(ctx, reportBusy, reference, t, reportReasons, reportMsg, reportOpen)() } },
                        enabled = !reportBusy.value,
                        modifier = Modifier.testTag("txn-report-send"),
                    ) { Text("ارسال گزارش") }
                },
                dismissButton = { TextButton(onClick = { reportOpen.value = false }, enabled = !reportBusy.value) { Text("انصراف") } },
            )
        }
    }
}

/**
 * Draws one label-value line: the label takes 40% of the width and the value 60%. The caller's
 * modifier is applied before fillMaxWidth, which is how the reference line gives this row its
 * weight.
 */
@Composable
private fun Fact(label: String, value: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(value, Modifier.weight(0.6f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
