/*
 * Lays out the row inside a pay button: a small spinner while the shared busy flag is true, then a
 * gap and a bold label.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.DepositButtonContent(busy: MutableState<Boolean>) {
        // The spinner is composed only while busy is true. The Spacer below is always drawn, so
        // the label keeps its 4dp leading gap either way.
        if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(4.dp))
        Text("پرداخت", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
