package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown while the balance is fetched; the amber tint sets it apart from the white guidance text.
 */
@Composable
internal fun RecognizingMerchantLine() = Text("در حال دریافت موجودی…", Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Color(0xFF_F3_D9_A0), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
