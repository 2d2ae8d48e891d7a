/*
 * Shows a small centered caption under search or filter results. It gives how many transactions
 * are loaded against the total and asks the user to clear the filter for more. It only reads the
 * two states it is given.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.ui.Fmt

/** Count line shown under search/filter results instead of the load-more button. */
@Composable
internal fun FilterResultsItem(list: MutableState<List<Txn>>, total: MutableState<Int>) {
    // Loaded size comes first and total second, each through Fmt.fa; with 20 of 135 loaded, 20
    // appears before 135.
    val msg = "${Fmt.fa(list.value.size)} از ${Fmt.fa(total.value)} تراکنش برای جستجو/فیلتر بارگذاری شده — برای نتایج بیشتر فیلتر را خالی کنید"
    Text(
        msg,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}
