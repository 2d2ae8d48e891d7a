/*
 * Provides the tall pay-screen button with an optional spinner, plus a second overload for the
 * manual-code screen that forwards to the first under other parameter names.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The big call-to-action at the foot of the pay screens. While loading, a spinner leads the text. */
@Composable
fun PayActionButton(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
    ) {
        // loading only adds the spinner and does not disable the button, so callers pass enabled =
        // false to block repeat taps.
        if (loading) {
            // LocalContentColor makes the spinner match the label, including its disabled colour.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The manual-code screen's form: [label] is the text and [submitted] shows the spinner. onClick
 * comes before the flags so the two forms differ in parameter types, not only in names.
 */
@Composable
fun PayActionButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    submitted: Boolean,
    modifier: Modifier = Modifier,
) = PayActionButton(text = label, enabled = enabled, loading = submitted, onClick = onClick, modifier = modifier)
