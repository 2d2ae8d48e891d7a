/*
 * Draws a transaction note-editing card whose state all lives in MutableState holders supplied by
 * the caller, so every write recomposes whoever reads them. Typing updates noteDraft, and the
 * header shows the draft's length against the 500-character cap. Pressing save launches
 * noteSaveAction in the caller's CoroutineScope, passing the persisted note, context, draft,
 * saving flag, reference and detail-data holder. The noteSaving flag is read in three places: to
 * skip clicks, to disable the button, and to swap its label for a spinner. invoke is composable,
 * so it must be called from inside a composition.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.TxnDetailData
import ir.ixleza.wallet.ui.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Violet personal-note editor card (title + char count + field + save button). */
internal class TxnDetailNoteEditor(
    private val noteDraft: MutableState<String>,
    private val persistedNote: String,
    private val ref: String,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val data: MutableState<TxnDetailData?>,
    private val noteSaving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.StickyNote2, null, tint = NoteViolet, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(5.dp))
                Text("یادداشت شخصی", color = NoteViolet, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // The count reads noteDraft on each recomposition, so it follows every accepted
                // keystroke; the fixed 500 shown here matches the length check in onValueChange
                // below.
                Text("${Fmt.fa(noteDraft.value.length)} / ۵۰۰", color = NoteViolet, fontSize = 9.sp)
            }
            Spacer(Modifier.height(8.dp))
            // An edit that would push the draft past 500 characters is dropped whole rather than
            // trimmed. For example, pasting 10 characters into a 495-character draft gives 505, so
            // the draft stays at 495.
            OutlinedTextField(
                value = noteDraft.value,
                onValueChange = { if (it.length <= 500) noteDraft.value = it },
                placeholder = { Text("مثلاً: واریز ماهانه از شرکت") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    focusedBorderColor = NoteViolet,
                    unfocusedBorderColor = NoteViolet.copy(alpha = 0.35f),
                ),
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The click checks noteSaving as well as the enabled flag, so a second tap that
                // arrives before recomposition disables the button still starts no second save.
                // This lambda only reads noteSaving and never sets it.
                Button(
                    onClick = {
                        if (!noteSaving.value) scope.launch(
                            block = { noteSaveAction(persistedNote, ctx, noteDraft, noteSaving, ref, data) }
                        )
                    },
                    enabled = !noteSaving.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NoteViolet, contentColor = Color.White),
                ) {
                    // While noteSaving is true, the button shows a white 16dp spinner in place of
                    // the icon and label, keeping the same size slot.
                    if (noteSaving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.Filled.Bookmark, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("ذخیرهٔ یادداشت", fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
