/*
 * Stateless composables that each draw one fixed piece of the QR scanning UI: a close icon, a
 * two-line instruction block, a status line, and labels for typing a merchant code by hand or
 * going back to payment. None of them holds state or takes parameters, so the caller decides where
 * and when each one appears. The two RowScope labels can only be called from Row content. Colours
 * are ARGB literals written inline rather than taken from the theme, so these slots look the same
 * under any Material colour scheme.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Close icon leading back to the payment screen.
@Composable
internal fun BackIcon() = Icon(Icons.Filled.Close, contentDescription = "بازگشت به صفحهٔ پرداخت", tint = Color.White)

// User-visible scanning guidance.
@Composable
internal fun ScanGuidance() = Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // fillMaxWidth lets TextAlign.Center centre each wrapped line across the whole column.
    Text("کد QR پذیرنده را داخل کادر قرار دهید", Modifier.fillMaxWidth(), color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    // A fixed 3 dp gap separates the bold instruction from the dimmer follow-up line. The column's
    // 10 dp vertical padding applies only outside the pair, so this is the only space between the
    // two lines.
    Spacer(Modifier.height(3.dp))
    // White at 72% alpha and a smaller size keep this line below the bold instruction. It says a
    // sound plays before the payment screen opens.
    Text("پس از تأیید، صدای کارنیلا پخش می‌شود و وارد صفحه پرداخت می‌شوید", Modifier.fillMaxWidth(), color = Color.White.copy(alpha = .72f), fontSize = 10.5.sp, textAlign = TextAlign.Center)
}

/**
 * Shown while the balance is fetched; the amber tint sets it apart from the white guidance text.
 */
@Composable
internal fun RecognizingMerchantLine() = Text("در حال دریافت موجودی…", Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Color(0xFF_F3_D9_A0), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)

/**
 * Title for entering the merchant code by hand; bold white, centred, with 18 dp side padding.
 */
@Composable
internal fun NoCameraManualEntryLabel() = Text("ورود دستی کد پذیرنده", Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

/**
 * The RowScope receiver means it can only be placed inside Row content.
 */
@Composable
internal fun RowScope.ManualEntryLabel() = Text("ورود دستی کد پذیرنده", color = Color(0xFF_C5_A8_7C), fontSize = 13.sp)

/**
 * Same muted gold colour and size as the manual-entry label, so both row labels match.
 */
@Composable
internal fun RowScope.BackToPaymentLabel() = Text("بازگشت به صفحهٔ پرداخت", color = Color(0xFF_C5_A8_7C), fontSize = 13.sp)
