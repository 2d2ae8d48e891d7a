/*
 * Draws the "view all" label with the transaction count formatted by `Fmt.fa`, at 12.sp, for use
 * as the content of a row-scoped button.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
internal fun RowScope.ViewAllTransactionsLabel(total: Int) {
    Text(
        "مشاهده همه ${Fmt.fa(total)} تراکنش",
        fontSize = 12.sp
    )
}
