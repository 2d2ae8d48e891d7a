package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means it can only be placed inside Row content.
 */
@Composable
internal fun RowScope.ManualEntryLabel() = Text("ورود دستی کد پذیرنده", color = Color(0xFF_C5_A8_7C), fontSize = 13.sp)
