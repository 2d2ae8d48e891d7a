/*
 * Sends the current draft text for transaction ref to ServiceLocator.api.txnNote, wrapped in a
 * NoteBody, and returns the response unchanged.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.NoteBody
import ir.ixleza.wallet.data.NoteData
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun noteSaveCall(
    ref: String,
    noteDraft: MutableState<String>,
): ApiResponse<NoteData> {
    return ServiceLocator.api.txnNote(ref, NoteBody(noteDraft.value))
}
