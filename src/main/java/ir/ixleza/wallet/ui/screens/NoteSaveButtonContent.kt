/*
 * Draws the inside of the note-save button row. Its leading element depends on noteSaving: a white
 * spinner while a save is in flight, a check icon otherwise. The fixed label always follows.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun androidx.compose.foundation.layout.RowScope.NoteSaveButtonContent(noteSaving: MutableState<Boolean>) {
    // Reading noteSaving.value here makes this content recompose whenever noteSaveAction flips the
    // flag at the start and end of a save.
    if (noteSaving.value) {
        // The spinner uses the same 13.dp size as the icon, so swapping between them keeps the
        // row's layout stable.
        CircularProgressIndicator(
            modifier = Modifier.size(13.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // Both branches add the same 6.dp gap, so the label sits in the same position in either
        // state.
        Spacer(Modifier.width(6.dp))
    } else {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
        )
        Spacer(Modifier.width(6.dp))
    }
    Text("ذخیره یادداشت", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
