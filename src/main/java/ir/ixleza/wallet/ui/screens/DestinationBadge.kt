/*
 * Picks a small status marker for the destination code from two inputs: a validity flag computed
 * by the caller and the raw text held in destBody.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class DestinationBadge(
    private val codeValid: Boolean,
    private val destBody: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag takes precedence over length, so a valid code always shows the tinted badge,
        // whatever destBody holds.
        if (codeValid) {
            Surface(shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
            ) {
                Text(
                    "معتبر",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.5.dp),
                )
            }
        } else if (destBody.value.length >= 8) {
            // Reached only when the code is not valid and destBody has 8 or more characters, so a
            // full-length entry that failed validation is marked invalid.
            Text(
                "نامعتبر",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        } else if (destBody.value.length > 0) {
            // With 1 to 7 characters the entry counts as still being typed and shows an ellipsis.
            // An empty destBody matches no branch and draws nothing.
            Text(
                "…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        }
    }
}
