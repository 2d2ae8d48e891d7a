package ir.ixleza.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Larger and heavier than AppRootLambda6, so this option stands out visually.
 */
internal val AppRootLambda7: @Composable RowScope.() -> Unit = { Text(text = "بله، خارج می\u200cشوم", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
