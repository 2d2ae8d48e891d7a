/*
 * Draws Home's announcement card: optional art at the start, a title with up to two lines of body,
 * and a close button. The whole card is clickable through onOpen. The art loads in the background
 * through produceState and appears once it arrives; until then the card lays out as text only.
 */
package ir.ixleza.wallet.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.NotifArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The announcement card at the top of Home. A tap opens the full announcement; the close button
 * dismisses it. imageUrl is a NotifArt key or URL, loaded off the main thread; until it loads, or
 * when it fails, the card shows text only.
 */
@Composable
fun HomeAnnouncementBanner(
    title: String,
    body: String,
    imageUrl: String?,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // produceState starts at null and restarts whenever imageUrl changes, so a new announcement
    // never shows the previous art. The value stays null when imageUrl is null.
    val art by produceState<Bitmap?>(null, imageUrl) {
        // NotifArt.loadBitmap runs on the IO dispatcher, so the load stays off the main thread.
        value = imageUrl?.let { withContext(Dispatchers.IO) { NotifArt.loadBitmap(ctx, it) } }
    }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        // The row has no end padding, so the close button sits flush at the card's end.
        Row(Modifier.padding(start = 12.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The image and its spacer appear together, so without art the text starts right at
            // the padding.
            art?.let {
                Image(
                    it.asImageBitmap(), null,
                    Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                // The title is held to one line with an ellipsis, so a long title cannot push the
                // card taller.
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank body is skipped entirely rather than leaving an empty line.
                if (body.isNotBlank()) {
                    Text(
                        body, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                    )
                }
            }
            // The close button is a clickable inside the clickable card. Its tap is handled by the
            // button, so dismissing does not also open the announcement.
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "بستن", Modifier.size(18.dp)) }
        }
    }
}
