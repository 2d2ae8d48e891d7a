/*
 * Renders the manual merchant-payment screen and runs a two-step payment: a merchant lookup for
 * the destination and amount, then a confirmation call that can include the device location. The
 * destination comes either from a value passed in, which can lock the code, or from what the user
 * types into the PayCode body field. Each recomposition derives the amount, the code's validity
 * and the destination string from that state. The pay button calls checkAndPay, checkMerchant,
 * requestConfirm and confirmPay in that order, and a one-time location permission dialog may come
 * before confirmPay. On success the receipt and payee name are left in PayFlow and onDone is
 * called.
 */
package ir.ixleza.wallet.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PayGeo
import ir.ixleza.wallet.data.PaymentScanData
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.BrandTextField
import ir.ixleza.wallet.ui.components.ErrorBanner
import ir.ixleza.wallet.ui.components.PayActionButton
import ir.ixleza.wallet.ui.components.PayCode
import ir.ixleza.wallet.ui.components.ixlezaGradient

import java.util.UUID

import kotlinx.coroutines.launch

/** Keeps only A–Z/0–9, removes KRNL prefixes and limits the result to 9 characters. */
private fun payCodeBody(raw: String): String {
    // Only A–Z and 0–9 survive uppercasing. For example, "krnl-ab12 cd" becomes "KRNLAB12CD", then
    // "AB12CD". The loop strips repeated prefixes, so "KRNLKRNLX" becomes "X". The result is cut
    // to at most 9 characters, the longest body PayCode accepts.
    var s = Fmt.en(raw).uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
    while (s.startsWith("KRNL")) s = s.removePrefix("KRNL")
    return s.take(9)
}

/**
 * Accepts the older "K-" destination form and returns it normalized, or null when it doesn't
 * match. The input is trimmed, uppercased and stripped of spaces before the test. For example,
 * "k-ab 12cd" becomes "K-AB12CD", which has six characters after "K-" and is returned, while
 * "K-AB12" has only four and yields null.
 */
private fun legacyPayCode(raw: String): String? {
    val c = Fmt.en(raw.trim()).uppercase().replace(" ", "")
    // The value is already uppercased, so only A–Z and 0–9 can match after "K-". Any dash or other
    // symbol after the prefix makes the whole code fail.
    return if (c.matches(Regex("^K-[0-9A-Za-z]{6,}$"))) c else null
}

/**
 * initialDestination may be blank, a KRNL PayCode or a legacy code. An initialAmount of 0 or less
 * leaves the amount empty. onScan is called only from the scan block, onCancel only from the close
 * button, and onDone only after a confirmed payment.
 */
@Composable
fun PayScreen(
    initialDestination: String,
    initialAmount: Long,
    onScan: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // ctx is used for the toasts, the location permission check and capture, and the voice
    // announcement.
    val ctx = LocalContext.current
    // checkMerchant and confirmPay launch their network calls in this scope, which is tied to the
    // composition, so leaving the screen cancels them.
    val scope = rememberCoroutineScope()

    // Manual pay: the user types the PayCode (KRNL + 8 or 9 characters),
    // or a legacy code (K-...) arrives.
    var destBody by remember { mutableStateOf(payCodeBody(initialDestination)) }
    // legacyCode is set only here and is cleared on the first edit of the manual field. While it
    // is non-null, it overrides destBody both for validity and for the destination sent.
    var legacyCode by remember { mutableStateOf(legacyPayCode(initialDestination)) }
    // A valid code received on opening stays fixed, and the user only
    // types the amount.
    var codeLocked by remember {
        // Computed once by remember, so a later change to initialDestination does not lock or
        // unlock the code. For a KRNL code it uses PayCode.normalizePayBody and isValidPayCode,
        // not the krnlChecksumValid test behind codeValid. The change button sets it to false, and
        // nothing here sets it back to true.
        mutableStateOf(
            initialDestination.isNotBlank() && (
                legacyPayCode(initialDestination) != null ||
                    PayCode.normalizePayBody(initialDestination)?.let(PayCode::isValidPayCode) == true
                ),
        )
    }
    // An amount of 25000 fills the field with "25000". Zero or a negative amount leaves it empty,
    // so no preset chip starts selected.
    var amountText by remember { mutableStateOf(if (initialAmount > 0) initialAmount.toString() else "") }
    // The same state is read two ways: the delegated description drives the text field, while the
    // State object itself is passed to paymentConfirmRequest in confirmPay.
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    // Stays null until the wallet call returns Ok, which keeps the balance block showing its
    // progress row.
    var balance by remember { mutableStateOf<String?>(null) }
    // checking is true only while the merchant lookup runs, and confirming only while the
    // confirmation runs. Both disable the pay button and switch its label. confirming also
    // disables the close button and makes requestConfirm ignore further calls.
    var checking by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) } // etapa 2: envio geo + confirm
    // Cleared when each lookup or confirmation starts. It is set to the server's message on Err
    // and to a fixed text on Fail.
    var error by remember { mutableStateOf<String?>(null) }
    // The payment's idempotency key: made once per visit to the screen.
    val idemKey = remember { UUID.randomUUID().toString() }

    // Runs once when the screen enters composition. Only an Ok result updates balance. Err and
    // Fail are ignored, so the progress row stays visible.
    LaunchedEffect(Unit) {
        when (val r = callApi { ServiceLocator.api.wallet() }) {
            is ApiOutcome.Ok -> balance = r.data.balance
            else -> Unit
        }
    }

    // An empty field gives 0, and so does a number too long for Long, such as twenty digits. Both
    // keep the pay button disabled, since it needs at least 100.
    val amount = Fmt.en(amountText).filter { it.isDigit() }.toLongOrNull() ?: 0L
    // A legacy code counts as valid by its format alone. Otherwise the 8- or 9-character body must pass
    // the KRNL checksum.
    val codeValid = legacyCode != null || PayCode.krnlChecksumValid(destBody)
    // A legacy code is sent as it stands. Otherwise the prefix that payCodeBody stripped is added
    // back. For example, body "AB12CD34" is sent as "KRNLAB12CD34".
    val destination = legacyCode ?: ("KRNL$destBody")

    // Location on payment: the first time asks for the system permission;
    // refusing does not block the payment.
    var geoAsked by remember { mutableStateOf(false) }
    // Holds the lookup result, amount and destination while the permission dialog is open. The
    // confirmation after the dialog then uses the values from when pay was pressed, not whatever
    // the fields hold later.
    var pendingPay by remember { mutableStateOf<Triple<PaymentScanData, Long, String>?>(null) }
    // Set by the permission callback and consumed by the LaunchedEffect below. Only together with
    // geoAsked does it trigger a confirmation.
    var pendingConfirm by remember { mutableStateOf(false) }

    // Sends the destination and amount to scanMerchant. It calls onVerified with the result only
    // when the call is Ok and the reply names a merchant or a recipient. Every other outcome sets
    // error instead. checking is reset in every branch, before onVerified runs.
    fun checkMerchant(onVerified: (PaymentScanData) -> Unit) {
        // An amount below 100 stops here with a toast, before any state change or network call.
        if (amount < 100) {
            Toast.makeText(ctx, "حداقل مبلغ پرداخت ۱۰۰ تومان است", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            checking = true
            error = null
            when (val r = callApi { scanMerchant(destination, amount) }) {
                is ApiOutcome.Ok -> {
                    val pd = r.data
                    // A reply with both fields null counts as an unknown merchant. A reply with
                    // only recipientName still passes.
                    if (pd.merchant == null && pd.recipientName == null) {
                        checking = false; error = "چنین پذیرنده\u200cای وجود ندارد"
                    } else { checking = false; onVerified(pd) }
                }
                is ApiOutcome.Err -> { checking = false; error = r.message }
                is ApiOutcome.Fail -> { checking = false; error = "ارتباط با سرور برقرار نشد" }
            }
        }
    }

    // Payment stage 2: captures the location (if that fails, goes on
    // without it) and confirms.
    fun confirmPay(data: PaymentScanData, amount: Long, destination: String) {
        // Clears error, then tries to capture the location. Any exception from PayGeo.capture
        // becomes null, so a location failure never stops the confirmation. The parameters shadow
        // the screen-level amount and destination, so a call replayed from pendingPay uses the
        // stored values. Every confirmation from this screen visit sends the same idemKey,
        // including a retry after Err or Fail.
        scope.launch {
            confirming = true
            error = null
            val geo = try { PayGeo.capture(ctx) } catch (e: Exception) { null }
            val r = callApi {
                paymentConfirmRequest(idemKey, destination, amount, geo, descriptionState)
            }
            when (r) {
                is ApiOutcome.Ok -> {
                    confirming = false
                    val receipt = r.data.receipt
                    // The reference comes from the receipt, else from the transaction, else it is
                    // an empty string. The success toast is shown in all three cases.
                    val tx = receipt?.reference ?: r.data.transaction?.reference ?: ""
                    Toast.makeText(ctx, "پرداخت با موفقیت انجام شد — رسید $tx", Toast.LENGTH_LONG).show()
                    // Both values are written before onDone, so the screen that follows can read
                    // them. lastPayee is null when the lookup returned only a recipientName and no
                    // merchant.
                    PayFlow.lastReceipt = receipt
                    PayFlow.lastPayee = data.merchant?.name
                    // Announces the amount paid.
                    ir.ixleza.wallet.data.TtsVoice.announce(ctx, amount, "payment")
                    // Called last, after the toast and the announcement have been started.
                    onDone()
                }
                is ApiOutcome.Err -> { confirming = false; error = r.message }
                is ApiOutcome.Fail -> { confirming = false; error = "ارتباط با سرور برقرار نشد" }
            }
        }
    }

    // The grant result is ignored. Whether the user allowed or denied, the callback marks
    // geoAsked, so the dialog is not shown again on this screen, and flags the pending
    // confirmation.
    val geoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        geoAsked = true
        pendingConfirm = true
    }

    // After the system dialog, whether granted or denied, the
    // confirmation goes on (denying does not block the payment).
    LaunchedEffect(pendingConfirm, geoAsked) {
        // pendingConfirm is reset before each permission launch, so a leftover true cannot fire
        // early. Resetting it here again means each dialog result leads to only one confirmPay.
        if (pendingConfirm && geoAsked) {
            pendingConfirm = false
            pendingPay?.let { (data, a, d) -> confirmPay(data, a, d) }
        }
    }
    // Asks for the permission only when it was not asked on this screen and is not already
    // granted; otherwise it confirms at once. After the first dialog, geoAsked stays true, so
    // later payments go straight to confirmPay even if the user denied.
    fun requestConfirm(data: PaymentScanData, amount: Long, destination: String) {
        if (confirming) return
        if (!geoAsked && !PayGeo.hasPermission(ctx)) {
            pendingPay = Triple(data, amount, destination)
            pendingConfirm = false
            // If launching the request throws, it is treated as already asked and confirmation
            // goes ahead directly, so a failing dialog does not block the payment.
            try {
                geoLauncher.launch(PayGeo.permissionsToRequest())
            } catch (e: Exception) {
                geoAsked = true
                confirmPay(data, amount, destination)
            }
        } else {
            confirmPay(data, amount, destination)
        }
    }

    // Runs when the pay button is pressed. The amount and destination read at this call are the
    // ones passed through the lookup's callback into requestConfirm.
    fun checkAndPay() {
        if (amount < 100) {
            Toast.makeText(ctx, "حداقل مبلغ پرداخت ۱۰۰ تومان است", Toast.LENGTH_SHORT).show()
            return
        }
        checkMerchant { p -> requestConfirm(p, amount, destination) }
    }

    // The scrolling form and the bottom button column are stacked in one Box. The button column is
    // drawn over the form's lower edge, and the form's 110dp bottom padding keeps its last fields
    // from hiding beneath it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .systemBarsPadding()
                .padding(horizontal = 20.dp)
                // leaves room for the bar with the button fixed at the bottom
                .padding(bottom = 110.dp),
        ) {
            // HEADER: title, caption and the close button on one line.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("پرداخت به پذیرنده", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        if (codeLocked) "کد پذیرنده تأیید شده — فقط مبلغ را وارد کنید"
                        else "کد پرداخت پذیرنده و مبلغ را وارد کنید",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Disabled only while confirming. During the merchant lookup the screen can still
                // be closed.
                IconButton(onClick = onCancel, enabled = !confirming) {
                    Icon(Icons.Filled.Close, contentDescription = "بستن")
                }
            }

            Spacer(Modifier.height(14.dp))
            // codeLocked picks between a read-only card showing the code and the scan block plus
            // manual field. The amount, balance, preset, description and error sections below
            // appear in both cases.
            if (codeLocked) {
                // Shows the code in its friendly format.
                val shown = legacyCode ?: PayCode.prettyPayCode(destBody)
                // shown is the legacy code as it stands, or destBody formatted by
                // PayCode.prettyPayCode.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Verified, null, modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("کد پذیرنده", fontSize = 10.5.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // forces LTR so the hyphens are not reversed
                            CompositionLocalProvider(
                                LocalLayoutDirection provides LayoutDirection.Ltr,
                            ) { Text(shown, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                        }
                        // Unlocking reveals the manual field filled with destBody. A legacy code
                        // stays the destination until that field is first edited.
                        TextButton(onClick = { codeLocked = false }) { Text("تغییر") }
                    }
                }
                Spacer(Modifier.height(16.dp))
            } else {
                // Scan block above the manual code.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                    MaterialTheme.colorScheme.background,
                                    Color(0xFFB45309).copy(alpha = 0.08f),
                                ),
                            ),
                        )
                        .border(
                            2.dp,
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
                            RoundedCornerShape(16.dp),
                        )
                        .clickable { onScan() }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                ) {
                    // The whole block above is clickable and only calls onScan. This screen does
                    // not receive or handle a scan result itself.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier.size(40.dp)
                                .clip(RoundedCornerShape(12.dp)).ixlezaGradient(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.QrCode, null, modifier = Modifier.size(22.dp),
                                tint = Color.White)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("اسکن QR پذیرنده", fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(
                                "دوربین را روی QR روی پیشخوان بگیرید — یا عکس آن را انتخاب کنید",
                                fontSize = 10.5.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "کد پرداخت کارنیلا",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // forces LTR even on an RTL screen
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Every change goes through payCodeBody. Pasting "krnl-ab12-cd34" leaves
                    // "AB12CD34", and anything beyond 9 characters is cut. The KRNL prefix is only
                    // drawn by the field and is never part of destBody. The same change clears
                    // legacyCode, so from then on validity and destination come from destBody
                    // alone.
                    OutlinedTextField(
                        value = destBody,
                        onValueChange = { raw ->
                            destBody = payCodeBody(raw)
                            legacyCode = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFeatureSettings = "tnum",
                            textAlign = TextAlign.Center,
                        ),
                        placeholder = { Text("XXXXXXXX") },
                        prefix = { Text("KRNL") },
                        suffix = {
                            if (destBody.isNotEmpty()) {
                                // The icon appears only once the body is non-empty. The icon, its
                                // tint and the counter below, such as "8/9", all follow codeValid.
                                Icon(
                                    if (codeValid) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                                    null,
                                    tint = if (codeValid) MaterialTheme.colorScheme.primary
                                           else MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        supportingText = {
                            Text(
                                "${destBody.length}/9",
                                fontSize = 11.sp,
                                color = if (codeValid) MaterialTheme.colorScheme.onSurfaceVariant
                                        else MaterialTheme.colorScheme.error,
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(16.dp))
            }

            // Label of the amount field.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Tag, null, modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                Text("مبلغ پرداخت", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(6.dp))
            // forces LTR even on an RTL screen
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Non-digits are removed on every change, so amountText holds only digits. The
                // grouped form appears under the field once the amount is above 0.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = Fmt.en(it).filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    suffix = { Text("تومان") },
                    supportingText = { if (amount > 0) Text(Fmt.group(amount)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(10.dp))

            // Balance block: the available balance in Toman (the balance
            // arrives in Rial) and, when there is an amount, the remaining balance.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.35f)),
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                    // Null both while the balance is loading and when the returned string is not a
                    // whole number. In both cases the progress row is shown.
                    val balanceRial = balance?.toLongOrNull()
                    if (balanceRial == null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp),
                                color = MaterialTheme.colorScheme.secondary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("در حال دریافت موجودی…", fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Medium)
                        }
                    } else {
                        // Integer division converts Rial to Toman: "1234567" Rial gives 123456
                        // Toman. With an amount of 150000, remaining is -26544 and is shown in the
                        // error color.
                        val balanceToman = balanceRial / 10
                        val remaining = balanceToman - amount

                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Wallet, null,
                                    modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.secondary)
                                Spacer(Modifier.width(7.dp))
                                Text("موجودی قابل انتقال", fontSize = 11.5.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Medium)
                            }
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(Fmt.group(balanceToman), fontSize = 24.sp,
                                    color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.ExtraBold,
                                    style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                                Spacer(Modifier.width(4.dp))
                                Text("تومان", fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.8f),
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.padding(bottom = 4.dp))
                            }
                        }

                        // Balance left after the payment (only when an amount
                        // has been typed).
                        if (amount > 0) {
                            Spacer(Modifier.height(8.dp))
                            HorizontalDivider(color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f))
                            Spacer(Modifier.height(7.dp))
                            Row(modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {

                                Text("پس از این پرداخت", fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(Fmt.group(remaining) + " تومان",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (remaining < 0) MaterialTheme.colorScheme.error
                                            else MaterialTheme.colorScheme.onSurface,
                                    style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Quick amount presets.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chip is selected only when the parsed amount equals it exactly, so typing
                // "50000" selects the second chip. Tapping a chip replaces the whole amount.
                listOf(20000L, 50000L, 100000L, 200000L).forEach { preset ->
                    FilterChip(
                        selected = amount == preset,
                        onClick = { amountText = preset.toString() },
                        label = { Text(Fmt.group(preset), fontSize = 12.sp) },
                    )
                }
                // Chip that clears the amount.
                FilterChip(
                    selected = false,
                    onClick = { amountText = "" },
                    label = { Text("پاک شود", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Filled.Close, null, modifier = Modifier.size(12.dp)) },
                )
            }

            // Text pasted beyond 140 characters is cut to its first 140, not rejected.
            Spacer(Modifier.height(6.dp))
            // Optional description, up to 140 characters.
            BrandTextField(
                value = description,
                onValueChange = { description = it.take(140) },
                label = "توضیحات (اختیاری)",
            )

            Spacer(Modifier.height(16.dp))
            ErrorBanner(error)
            Spacer(Modifier.height(12.dp))
        }

        // PAY BUTTON fixed at the bottom, always visible.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When not busy, the label shows the grouped amount, even when the amount is 0.
            val payLabel = if (checking || confirming) "در حال پرداخت…"
                           else "پرداخت ${Fmt.group(amount)} تومان"
            // Needs a valid code, an amount of at least 100 and no call in progress. The balance
            // plays no part, so a negative remaining balance does not disable the button.
            val payEnabled = codeValid && amount >= 100 && !checking && !confirming
            PayActionButton(
                text = payLabel,
                enabled = payEnabled,
                loading = checking || confirming,
                onClick = { checkAndPay() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
