package ir.ixleza.wallet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Close icon leading back to the payment screen.
@Composable
internal fun BackIcon() = Icon(Icons.Filled.Close, contentDescription = "بازگشت به صفحهٔ پرداخت", tint = Color.White)
