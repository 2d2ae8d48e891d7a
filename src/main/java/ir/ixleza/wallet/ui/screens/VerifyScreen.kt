/*
 * Lets the user check a receipt reference and its signature with the server and see the answer.
 * `inquire` guards against a blank reference or a running request, clears the old result and
 * error, and calls `publicReceipt` through `callApi`. It then maps the outcome to a result or an
 * error text. The body picks exactly one panel in a fixed order: valid card, invalid card, error
 * text, then the plain inquire button. `Fact` and `CodeFact` lay out label and value rows, and the
 * lambdas in `VerifyScreenSlots` supply the icons and labels.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PublicReceiptData
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import kotlinx.coroutines.launch

/**
 * Receipt inquiry: asks the server whether [ref] with its signature [sigB64] is a receipt it
 * issued (`GET public/receipt/{ref}?sig=`) and shows the receipt's facts, or why it is not valid.
 * Opened with a ref, it inquires at once.
 */
@Composable
fun VerifyScreen(ref: String, sigB64: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var refText by remember { mutableStateOf(ref) }
    var sigText by remember { mutableStateOf(sigB64) }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<PublicReceiptData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Returning early on a blank reference covers the first run with an empty `ref`: the screen
    // then just waits with its inquire button. The `loading` check stops a second request while
    // one is running.
    fun inquire() {
        if (refText.isBlank() || loading) return
        scope.launch {
            loading = true
            // Both error and result are cleared before the call. While loading, no panel from the
            // earlier answer stays on screen, and only the spinner shows.
            error = null
            result = null
            // Both fields are trimmed again at send time. An empty signature is passed as null,
            // not as an empty string.
            when (val r = callApi { ServiceLocator.api.publicReceipt(refText.trim(), sigText.trim().ifEmpty { null }) }) {
                is ApiOutcome.Ok -> result = r.data
                is ApiOutcome.Err -> error = r.message
                is ApiOutcome.Fail -> error = "ارتباط با سرور برقرار نشد"
            }
            loading = false
        }
    }
    // The Unit key runs this only on first composition, so typing in the fields never triggers an
    // inquiry by itself.
    LaunchedEffect(Unit) { inquire() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            IconButton(onClick = onBack, content = VerifyScreenSlots.backIcon)
            Text("استعلام اصالت رسید", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
        }
        // Each edit to the reference goes through `Fmt.en` and is then trimmed. The signature
        // field is only trimmed.
        OutlinedTextField(refText, { refText = Fmt.en(it).trim() }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("شماره پیگیری") }, placeholder = VerifyScreenSlots.referencePlaceholder)
        OutlinedTextField(sigText, { sigText = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("امضای رسید") })
        if (loading) CircularProgressIndicator()
        val r = result
        // A `when` shows only its first true branch. A result, valid or not, hides any error, and
        // the bare inquire button appears only when nothing else applies and no request is
        // running.
        when {
            r != null && r.valid -> Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFECFDF5))) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(r.message ?: "رسید معتبر است", fontWeight = FontWeight.Bold, color = Color(0xFF047857))
                    // When the server leaves out the reference, the one the user typed is shown
                    // instead.
                    Fact("شماره پیگیری", r.reference ?: refText)
                    Fact("مبلغ", Fmt.toman(r.amount) + " تومان")
                    r.amountWordsFa?.let { Text(it, fontSize = 11.sp) }
                    Fact("نوع", TxnUi.publicTypeLabel(r.type))
                    Fact("تاریخ", Fmt.jalaliDate(r.date))
                    r.payerCode?.let { CodeFact("پرداخت‌کننده", it) }
                    r.payeeCode?.let { CodeFact("دریافت‌کننده", it) }
                    // A null store name shows as a dash. A check mark is added when the merchant
                    // is flagged verified.
                    r.merchant?.let { m -> Fact("پذیرنده", (m.storeName ?: "—") + if (m.verified) " ✓" else "") }
                    OutlinedButton(onClick = { inquire() }, content = VerifyScreenSlots.validInquireAgainLabel)
                }
            }
            r != null -> Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("رسید نامعتبر است", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                    r.message?.let { Text(it, fontSize = 12.sp) }
                    VerifyScreenSlots.invalidReceiptNotice()
                    OutlinedButton(onClick = { inquire() }, content = VerifyScreenSlots.invalidInquireAgainLabel)
                }
            }
            error != null -> Column {
                Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                OutlinedButton(onClick = { inquire() }, content = VerifyScreenSlots.errorInquireAgainLabel)
            }
            // The button stays disabled while the reference is blank, matching the guard in
            // `inquire`.
            !loading -> OutlinedButton(onClick = { inquire() }, enabled = refText.isNotBlank()) { Text("استعلام") }
        }
    }
}

/**
 * Puts the label at the start and the value at the end of one full-width row, with the label in
 * the muted variant color.
 */
@Composable
private fun Fact(label: String, value: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** A wallet or merchant code, shown as the KRNL- prefix and its body. */
@Composable
private fun CodeFact(label: String, code: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row {
        VerifyScreenSlots.codePrefix()
        // Strips a leading "KRNL" and then a leading "-", because the prefix is drawn separately.
        // For example, "KRNL-7Q2" and "KRNL7Q2" both show as the prefix followed by "7Q2".
        Text(code.removePrefix("KRNL").removePrefix("-"), fontSize = 12.sp)
    }
}
