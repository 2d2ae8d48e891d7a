/*
 * Renders a load-more button's label from a caller-owned MutableState<Boolean>: a small spinner
 * and loading text while it is true, and the plain load-more text otherwise.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Load-more button label: a spinner with a loading text while a page is being fetched. */
@Composable
internal fun LoadMoreButtonLabel(loadingMore: MutableState<Boolean>) {
    // Both branches use 12.sp, so the label keeps its text size when loadingMore flips.
    if (loadingMore.value) {
        // Reading loadingMore.value above subscribes the label to that state, so it recomposes
        // whenever the caller flips the flag.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        // This horizontal gap assumes the caller lays the spinner and text side by side, as the
        // button content here does.
        Spacer(Modifier.width(8.dp))
        Text("در حال بارگذاری…", fontSize = 12.sp)
    } else {
        // The idle branch emits no spinner or spacer, so the label is text only.
        Text(
            "بارگذاری بیشتر",
            fontSize = 12.sp
        )
    }
}
