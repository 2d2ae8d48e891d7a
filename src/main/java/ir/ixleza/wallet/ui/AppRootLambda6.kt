package ir.ixleza.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 14sp Bold here versus 15sp ExtraBold in AppRootLambda7 makes this option weaker.
 */
internal val AppRootLambda6: @Composable RowScope.() -> Unit = { Text(text = "نه، می\u200cمانم", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
