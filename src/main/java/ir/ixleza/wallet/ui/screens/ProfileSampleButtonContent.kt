/*
 * Supplies the inner content for a sound-test button as a RowScope extension, so it lays out
 * inside a Button or Row: a 16dp hearing icon, an 8dp gap, then a label. The label depends on the
 * shared samplePlaying state, which this code reads but never changes.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ProfileSampleButtonContent(
    samplePlaying: MutableState<Boolean>,
) {
    run {
        Icon(Icons.Filled.Hearing, null, Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // Reading samplePlaying.value here makes this content recompose when the state flips,
        // switching between the playing text and the test-sound text.
        Text(
            if (samplePlaying.value) "در حال پخش…" else "تست صدا",
            fontSize = 13.sp,
        )
    }
}
