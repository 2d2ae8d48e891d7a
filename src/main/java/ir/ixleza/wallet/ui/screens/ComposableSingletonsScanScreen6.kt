package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Same muted gold colour and size as the manual-entry label, so both row labels match.
 */
@Composable
internal fun RowScope.BackToPaymentLabel() = Text("بازگشت به صفحهٔ پرداخت", color = Color(0xFF_C5_A8_7C), fontSize = 13.sp)
