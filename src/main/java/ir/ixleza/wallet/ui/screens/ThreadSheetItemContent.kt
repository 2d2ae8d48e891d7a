/*
 * Draws one ticket message as a bubble, picked by index from the list given at construction.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.ixleza.wallet.data.TicketMsg

/** @see ThreadSheet */
class ThreadSheetItemContent(
    private val items: List<TicketMsg>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        MessageBubble(items[index])
    }
}
