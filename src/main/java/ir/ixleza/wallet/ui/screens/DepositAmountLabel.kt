package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

/**
 * Row-slot label showing the amount through Fmt.group, with no unit appended.
 */
private class DepositAmountLabel(private val amount: Long) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(
            text = Fmt.group(amount),
            fontSize = 12.sp
        )
    }
}
