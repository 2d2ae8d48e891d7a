/*
 * Shows one amount as small 12sp text, formatted by Fmt.group.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

@Composable
internal fun DepositAmountLabel(amount: Long) {
        Text(
            text = Fmt.group(amount),
            fontSize = 12.sp
        )
}
