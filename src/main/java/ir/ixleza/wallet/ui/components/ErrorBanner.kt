/*
 * Shows failed calls as a red strip. errorText maps an ApiOutcome to the strip's text: Ok gives
 * null, so the strip draws nothing; Err passes on the server's message; and Fail gives a fixed
 * line saying the server could not be reached. A screen can therefore feed its latest outcome
 * through errorText straight into ErrorBanner.
 */
package ir.ixleza.wallet.ui.components

import ir.ixleza.wallet.data.ApiOutcome
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A red strip with the message. A null message draws nothing, so callers can pass their error
 * state as it is.
 */
@Composable
fun ErrorBanner(message: String?) {
    // Returning before the Surface means a null message leaves no gap in the layout.
    if (message == null) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        // The icon and text are centred vertically so a single-line message lines up with the
        // icon.
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text states the error, so the icon has no content description.
            Icon(Icons.Filled.ErrorOutline, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            // lineHeight gives long messages room when they wrap to several lines.
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** The banner text for a failed call, or null for Ok. */
internal fun errorText(o: ApiOutcome<*>): String? = when (o) {
    is ApiOutcome.Ok -> null
    is ApiOutcome.Err -> o.message
    is ApiOutcome.Fail -> "ارتباط با سرور برقرار نشد"
}
