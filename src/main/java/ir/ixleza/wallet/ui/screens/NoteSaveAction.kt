/*
 * Saves the note draft for the transaction identified by ref. It sends the draft through
 * noteSaveCall, with noteSaving set to true while the request runs. On success it writes the
 * returned note back into both the draft and the cached transaction detail.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.data.TxnDetailData
import ir.ixleza.wallet.data.callApi

internal suspend fun noteSaveAction(
    persistedNote: String,
    ctx: Context,
    noteDraft: MutableState<String>,
    noteSaving: MutableState<Boolean>,
    ref: String,
    dataState: MutableState<TxnDetailData?>,
) {
    val current = noteDraft.value
    // If the draft still equals persistedNote, the function returns before noteSaving is set, so
    // no request is made and the button never enters its progress state.
    if (current == persistedNote) {
        Toast.makeText(ctx, "یادداشت بدون تغییر است", Toast.LENGTH_SHORT).show()
        return
    }
    noteSaving.value = true
    val result = callApi { noteSaveCall(ref, noteDraft) }
    when (result) {
        is ApiOutcome.Ok -> {
            val data = result.data
            if (data.unchanged == true) {
                Toast.makeText(ctx, "یادداشت بدون تغییر است", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "یادداشت ذخیره شد", Toast.LENGTH_SHORT).show()
            }
            // The server's note replaces the draft, and a null note becomes an empty draft.
            noteDraft.value = data.note.orEmpty()
            val currentTxnDetail = dataState.value
            if (currentTxnDetail != null) {
                // A missing transaction becomes a default Txn so the note still lands in the
                // cached detail. If dataState holds null, nothing is updated.
                val t = currentTxnDetail.transaction ?: Txn()
                dataState.value = currentTxnDetail.copy(transaction = t.copy(note = data.note))
            }
        }

        else -> Toast.makeText(ctx, "ذخیره یادداشت ناموفق بود", Toast.LENGTH_SHORT).show()
    }
    noteSaving.value = false
}
