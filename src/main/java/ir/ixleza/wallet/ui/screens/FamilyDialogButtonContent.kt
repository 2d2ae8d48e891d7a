/*
 * Fills a row-based button with either a small white spinner or a card icon, then a 6 dp gap and a
 * fixed bold label. The busy flag picks which leading element is shown.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.FamilyDialogButtonContent(busy: MutableState<Boolean>) {
    // Because busy is a MutableState, reading its value here makes this content recompose whenever
    // the flag changes.
    if (busy.value) CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
    else Icon(Icons.Filled.CreditCard, null, Modifier.size(15.dp))
    Spacer(Modifier.width(6.dp))
    Text("پرداخت با کارت بانکی", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
