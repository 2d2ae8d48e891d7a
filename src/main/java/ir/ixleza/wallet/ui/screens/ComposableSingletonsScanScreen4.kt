package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Title for entering the merchant code by hand; bold white, centred, with 18 dp side padding.
 */
@Composable
internal fun ViewfinderHeader() = Text("ورود دستی کد پذیرنده", Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
