/*
 * Renders the scrollable content of the coupon redeem dialog, choosing between an
 * achievement-voucher flow and a code-coupon flow by isAchievement. Every piece of dialog state
 * arrives as a caller-owned MutableState, and this body reads it to decide what to draw and writes
 * to it from button handlers. In the achievement flow, step.value switches between a
 * merchant-picking screen ("pick") and a confirmation screen. The confirm buttons hand off to
 * tryStartAchievement or tryStartLegacy, passing presenceOpen. The report button only sets
 * reportOpen, and codeValid, amountValid and amountToman are precomputed by the caller rather than
 * derived here.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.CompositionLocalProvider
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.ui.theme.SignAmber
import ir.ixleza.wallet.ui.theme.SignGreen

// ─── RedeemDialog components ───────────────────────────────────────

@Composable
internal fun RedeemDialogBody(
    isAchievement: Boolean,
    voucher: Voucher?,
    step: MutableState<String>,
    merchant: MutableState<MerchantPick?>,
    merchantCode: MutableState<String>,
    lookupError: MutableState<String?>,
    lookupBusy: MutableState<Boolean>,
    context: Context,
    busy: MutableState<Boolean>,
    presenceOpen: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>,
    code: MutableState<String>,
    amountValid: Boolean,
    amount: MutableState<String>,
    amountToman: Long,
    onDismiss: () -> Unit,
    codeValid: Boolean,
) {
    // Modifier order matters here: verticalScroll comes first, so the 20.dp padding and the IME
    // inset sit inside the scrolled content, letting fields below the keyboard still be scrolled
    // into view.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .imePadding(),
    ) {
        // Both branches share merchant, merchantCode, lookupError, lookupBusy, busy and
        // reportOpen, so any value left set by one flow is still visible to the other if
        // isAchievement changes.
        if (isAchievement) {
            // ── Achievement redeem flow ──────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Filled.Redeem, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("استفاده از کوپن دستاورد", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Text("پذیرنده محل استفاده را از فهرست انتخاب کنید، کد حسابش را وارد کنید — مبلغ کوپن مستقیم به حساب پذیرنده واریز می\u200cشود.", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(14.dp))

            // The header summary card is skipped when voucher is null, but the confirmation step
            // below still calls VoucherSummary with the nullable voucher.
            if (voucher != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = SignGreen.copy(alpha = 0.05f),
                    border = BorderStroke(1.dp, SignGreen.copy(alpha = 0.30f)),
                ) { VoucherSummary(voucher) }
            }

            Spacer(Modifier.height(12.dp))

            // Only the exact string "pick" shows the picker; any other value, including an empty
            // or unexpected one, falls through to the confirmation screen.
            when (step.value) {
                "pick" -> {
                    // isNullOrEmpty covers both a null voucher and an empty merchant list, and in
                    // either case only the manual code field is shown.
                    val merchants = voucher?.acceptedMerchants
                    if (!merchants.isNullOrEmpty()) {
                        Text("پذیرنده\u200cهای پذیرش\u200cکننده این کوپن", fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        // The 180.dp height cap keeps a long merchant list from pushing the code
                        // field and its status line down the dialog.
                        Surface(
                            modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)),
                        ) { MerchantList(merchants, merchant, merchantCode, lookupError, step) }
                        Spacer(Modifier.height(12.dp))
                    }
                    Text("کد / شماره حساب پذیرنده", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    // The code is entered as Latin letters and digits, so the field is forced to
                    // left-to-right layout whatever direction the surrounding dialog uses.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        MerchantCodeField(merchantCode)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Only plain snapshots of lookupBusy and lookupError are passed, so the status
                    // row can display lookup progress but cannot change it.
                    MerchantLookupStatus(
                        busy = lookupBusy.value,
                        lookupError = lookupError.value,
                        hint = "کد روی کارت پذیرنده یا پایانه فروشگاه",
                    )
                }
                else -> {
                    // The confirmation step can be reached while merchant is still null; the info
                    // card is then omitted, but the confirm button stays enabled and
                    // tryStartAchievement receives the merchant state to check itself.
                    val m = merchant.value
                    if (m != null) MerchantInfoCard(m)
                    Spacer(Modifier.height(12.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                    ) { VoucherSummary(voucher) }
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = SignAmber.copy(alpha = 0.08f),
                        border = BorderStroke(1.dp, SignAmber.copy(alpha = 0.45f)),
                    ) { AchievementWarning() }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "با تأیید، این مبلغ از «صندوق جوایز کارنیلا» به حساب این پذیرنده واریز می\u200cشود و تراکنش آن در صورت\u200cحساب هر دو طرف ثبت می\u200cشود.",
                        fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 15.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // All four values are reset together, so the pick step reopens with no
                        // selected merchant, an empty code and no stale error message; the button
                        // is disabled while busy so a running redeem can't be left pointing at a
                        // cleared merchant.
                        OutlinedButton(
                            onClick = { step.value = "pick"; merchant.value = null; merchantCode.value = ""; lookupError.value = null },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("تغییر پذیرنده") }
                        // The weights 1 and 1.4 split the row after the 8.dp gap in the ratio
                        // 1:1.4; for example, 248.dp of free width gives about 103.dp for the
                        // change button and 145.dp for the confirm button. This button does not
                        // set busy itself; the label and spinner follow whatever busy.value the
                        // caller holds.
                        GradientButton(
                            text = if (busy.value) "در حال پردازش…" else "تأیید و استفاده",
                            onClick = {
                                tryStartAchievement(
                                    merchant = merchant,
                                    context = context,
                                    presenceOpen = presenceOpen,
                                )
                            },
                            modifier = Modifier.weight(1.4f),
                            enabled = !busy.value,
                            loading = busy.value,
                            icon = Icons.Filled.Check,
                        )
                    }
                    // Reporting is offered only once a merchant is known, and the button merely
                    // sets reportOpen to true.
                    if (merchant.value != null) {
                        Spacer(Modifier.height(10.dp))
                        ReportMerchantButton { reportOpen.value = true }
                    }
                }
            }
        } else {
            // ── Legacy code-coupon redeem flow ───────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Filled.Redeem, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("استفاده از کد کوپن", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "کد کوپن و کد پذیرنده را وارد کنید. مبلغ کوپن به\u200cصورت خودکار توسط سیستم اعمال می\u200cشود.",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(14.dp))

            Text("کد کوپن", fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                CouponCodeField(code)
            }
            Spacer(Modifier.height(2.dp))
            // This hint only describes the rule; whether the code passes is decided by the
            // caller's codeValid.
            Text("حداقل ۸ کاراکتر — حروف لاتین و اعداد", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Spacer(Modifier.height(12.dp))
            Text("کد پذیرنده", fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                MerchantCodeField(merchantCode)
            }
            Spacer(Modifier.height(6.dp))
            // While a lookup is running, the spinner replaces the merchant card, so a card from an
            // earlier lookup is hidden until lookupBusy becomes false.
            if (lookupBusy.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("در حال جستجوی پذیرنده…", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                val m = merchant.value
                if (m != null) MerchantInfoCard(m)
            }
            // An error is shown only when no merchant is resolved. If lookupError is "not found"
            // but merchant is set, the search hint line is drawn instead, so a stale error never
            // appears next to a valid merchant.
            if (lookupError.value != null && merchant.value == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                    // The fallback to an empty string is needed because lookupError.value is read
                    // again here, and Kotlin cannot smart-cast a MutableState property between the
                    // two reads.
                    Text(lookupError.value ?: "", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    Text("برای استفاده از کوپن، کد پذیرنده صادرکننده را وارد کنید", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (merchant.value != null) {
                Spacer(Modifier.height(10.dp))
                ReportMerchantButton { reportOpen.value = true }
            }

            Spacer(Modifier.height(12.dp))
            Text("مبلغ کوپن (تومان)", fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // AmountField gets amountValid and amountToman, both derived by the caller from
                // amount, alongside the raw amount state that it edits.
                AmountField(amountValid, amount, amountToman)
            }

            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls onDismiss directly and is disabled while busy, so the dialog can't
                // be closed in the middle of a redeem.
                TextButton(onClick = onDismiss, enabled = !busy.value) { Text("انصراف") }
                GradientButton(
                    text = if (busy.value) "در حال استفاده…" else "استفاده از کوپن",
                    onClick = { tryStartLegacy(codeValid, amountValid, context, merchantCode, presenceOpen) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    loading = busy.value,
                    icon = Icons.Filled.Redeem,
                )
            }
        }
    }
}
