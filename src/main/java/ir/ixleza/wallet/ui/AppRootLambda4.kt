package ir.ixleza.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val AppRootLambda4: @Composable RowScope.() -> Unit = { Text(text = "مشاهده\u0654 رسید", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
