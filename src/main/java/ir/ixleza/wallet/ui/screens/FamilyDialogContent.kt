/*
 * Renders the form for topping up a family member's account, reading and writing only the
 * MutableState holders the caller passes in, so the values persist across recompositions for as
 * long as the caller keeps those holders. Saved-beneficiary chips and amount presets write into
 * the same phone and amount holders as the text fields, and each edit clears the shared error.
 * Submit checks the phone format and the amount range locally, then launches familyDialogDeposit
 * on the given scope with the context, dismiss callback and state holders. While busy is true,
 * every input, chip and button is disabled.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.wallet.data.FamilyWorkspaceData
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.theme.SignAmber

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the family top-up dialog: member phone, amount, optional note and the
// dismiss/submit row.
internal class FamilyDialogContent(
    private val workspace: MutableState<FamilyWorkspaceData?>,
    private val busy: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val err: MutableState<String?>,
    private val amountRaw: MutableState<String>,
    private val note: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Being an operator invoke, an instance is drawn by calling it like a function; every .value
     * read below subscribes the composition, so changes in the caller's state redraw the form.
     */
    @Composable
    operator fun invoke() {
        // One scrollable stack with the dismiss/submit button row at the bottom.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .imePadding()
    ) {
        // Header row: an icon in a tinted circle followed by the dialog title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(50))
                    .background(Green500.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Favorite, null, Modifier.size(16.dp), tint = Green600) }
            Spacer(Modifier.width(8.dp))
            Text("واریز به حساب خانواده", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "اعتبار عضو خانواده را مستقیم از کارت بانکی خود افزایش دهید — پول از بانک وارد کارنیلا می\u200Cشود.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )

        Spacer(Modifier.height(14.dp))

        // === Saved (already-verified) beneficiaries -- one tap fills the phone
        //     field below. ===
        val beneficiaries = workspace.value?.beneficiaries.orEmpty()
        // When the workspace is null or lists no beneficiaries, the chip row and its trailing
        // spacer are both skipped.
        if (beneficiaries.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most six chips; names are laid out LTR inside this RTL sheet.
                for (b in beneficiaries.take(6)) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Green500.copy(alpha = 0.06f))
                            .border(BorderStroke(1.dp, Green500.copy(alpha = 0.25f)), RoundedCornerShape(50))
                            .clickable(enabled = !busy.value) {
                                // The chip fills the phone from the beneficiary's phone, falling
                                // back to its target, then to an empty string; clearing err drops
                                // any message left over from an earlier submit.
                                phone.value = b.phone ?: b.target.orEmpty()
                                err.value = null
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Verified, null, Modifier.size(12.dp), tint = Green600)
                        Spacer(Modifier.width(4.dp))
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            BeneficiaryNameLabel(b)
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        Text("شماره موبایل عضو خانواده (کاربر کارنیلا)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Typing also clears err; the LTR wrapper keeps the number reading left to right
            // inside the right-to-left sheet.
            PhoneField(value = phone.value, onValueChange = { phone.value = it; err.value = null }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next, onImeDone = {})
        }
        Spacer(Modifier.height(10.dp))
        Text("مبلغ (تومان)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The amount lives as text but the field takes a Long: empty or non-numeric text shows
            // as 0, and a reported value such as 25000 is stored back as "25000". error is null
            // here because range errors appear only in the shared message further down.
            AmountField(value = amountRaw.value.toLongOrNull() ?: 0L, onValueChange = { amountRaw.value = it.toString(); err.value = null }, enabled = !busy.value, error = null, modifier = Modifier.fillMaxWidth())
        }
        // === Quick-amount presets ===
        Spacer(Modifier.height(7.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each preset overwrites the current amount, so tapping 100_000 sets amountRaw to
            // "100000" whatever was typed before.
            for (preset in listOf(50_000L, 100_000L, 200_000L, 500_000L)) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Green500.copy(alpha = 0.10f))
                        .clickable(enabled = !busy.value) {
                            amountRaw.value = preset.toString()
                            // err is cleared only when a message is showing, so a tap with no
                            // error leaves it untouched.
                            if (err.value != null) err.value = null
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.Top,
                ) { Text("${Fmt.group(preset)} ت", color = Color(0xFF15803D), fontSize = 10.sp, fontWeight = FontWeight.Medium) }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Each change is cut to 140 characters, so pasted longer text is truncated; the label's
        // limit text "۱۴۰" is a separate literal and must be kept equal to this number.
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it.take(140) },
            label = { NoteLabel(note.value, limit = "۱۴۰") },
            placeholder = { Text("یادداشت (اختیاری)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !busy.value,
        )

        Spacer(Modifier.height(12.dp))
        // Tinted informational box; its text is fixed and does not depend on any state.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = SignAmber.copy(alpha = 0.09f),
            border = BorderStroke(1.dp, SignAmber.copy(alpha = 0.30f)),
        ) {
            Text(
                "در آینده می‌توانید اعتبار شارژ شده را فقط به سرویس‌های مجاز (مثلاً پرداخت قبض زیرساخت) هزینه کنید — همان قوانین مرجع هِدِر Ledger و Proxy-Capital.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(10.dp),
            )
        }

        // The ?: "" only satisfies the type of err.value; the branch runs only when a message is
        // set.
        if (err.value != null) {
            Spacer(Modifier.height(8.dp))
            Text(err.value ?: "", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }

        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Dismissing is disabled while busy, so this button cannot close the dialog during a
            // request.
            OutlinedButton(
                onClick = onDismiss,
                enabled = !busy.value,
                shape = RoundedCornerShape(11.dp),
                modifier = Modifier.weight(1f),
            ) { Text("انصراف") }
            // Checks run in order and stop at the first failure: the phone must be exactly 11
            // digits starting with 09 (09123456789 passes, 9123456789 fails), then the amount must
            // lie within inclusive limits taken from the workspace, or 10_000 and 50_000_000 when
            // the workspace is null or gives no limit. With both fields wrong, only the phone
            // message shows. An empty amount parses to 0 and so fails against a positive minimum.
            // Once both checks pass, err is cleared and the deposit runs on scope, outside
            // composition.
            Button(
                onClick = {
                    val amt = amountRaw.value.toLongOrNull() ?: 0L
                    if (!(Regex("^09\\d{9}$").matches(phone.value))) { err.value = "شماره موبایل عضو خانواده باید ۱۱ رقم و با ۰۹ شروع شود"; return@Button }
                    val minA = workspace.value?.minAmountToman ?: 10_000L
                    val maxA = workspace.value?.maxAmountToman ?: 50_000_000L
                    if (amt < minA || amt > maxA) { err.value = "مبلغ واریز باید بین ${Fmt.group(minA)} تا ${Fmt.group(maxA)} تومان باشد"; return@Button }
                    err.value = null
                    scope.launch { familyDialogDeposit(ctx = context, onDismiss = onDismiss, busy = busy, toman = amt, phone = phone, note = note, err = err) }
                },
                enabled = !busy.value,
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green600, contentColor = Color.White),
                modifier = Modifier.weight(1.2f),
            ) {
                // While busy, a small spinner is drawn before the label inside the disabled
                // button.
                if (busy.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                    Spacer(Modifier.width(8.dp))
                }
                Text("ارسال درخواست واریز", fontWeight = FontWeight.SemiBold)
            }
        }
    }
    }
}

/** A saved beneficiary's chip text: the nickname, else the masked phone. */
@Composable
private fun BeneficiaryNameLabel(b: ir.ixleza.wallet.data.Beneficiary) {
    // Falls back from a blank nickname to the masked value, then to the phone, then to an empty
    // string; a nickname of only spaces counts as blank and is replaced.
    Text(b.nickname.ifBlank { b.masked ?: b.phone.orEmpty() }, color = Green600, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

/** The note field's label with the typed length against [limit]. */
@Composable
private fun NoteLabel(text: String, limit: String) {
    // Shows the current character count, formatted by Fmt.fa, beside the given limit text.
    Text("یادداشت (${Fmt.fa(text.length)}/$limit)")
}
