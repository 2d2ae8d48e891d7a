package ir.ixleza.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * RowScope receiver: this label is laid out inside a Row, like button content.
 */
internal val AppRootLambda5: @Composable RowScope.() -> Unit = { Text(text = "مشاهده\u0654 تیکت", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
