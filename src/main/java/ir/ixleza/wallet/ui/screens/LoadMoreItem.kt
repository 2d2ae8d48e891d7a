/*
 * Renders the footer of a transaction list: a full-width button that fetches more and a caption
 * showing loaded against total counts. The caller's states go straight into loadMoreAll on the
 * given scope. Both the button and the caption recompose when that call changes loadingMore, list
 * or total.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.ui.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Load-more button followed by a "loaded of total" count line. */
@Composable
internal fun LoadMoreItem(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    list: MutableState<List<Txn>>,
    totalPages: MutableState<Int>,
    total: MutableState<Int>
) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        OutlinedButton(
            onClick = {
                if (!loadingMore.value) scope.launch {
                    // The loadingMore check in onClick works alongside enabled. It stops a second
                    // quick tap from launching a parallel load before recomposition disables the
                    // button.
                    loadMoreAll(
                        page, loading, loadingMore, error, list,
                        totalPages, total
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(42.dp),
            enabled = !loadingMore.value
        ) {
            LoadMoreButtonLabel(loadingMore)
        }
        Spacer(Modifier.height(6.dp))
        // Reads list and total during composition, so the counts refresh as each load adds rows.
        Text(
            "${Fmt.fa(list.value.size)} از ${Fmt.fa(total.value)} تراکنش بارگذاری شده",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
