/*
 * Wraps OutlinedTextField with full width, rounded corners and a floating label.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full-width outlined field with a floating label; the caller trims or filters the input. */
@Composable
fun BrandTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    // The field is fully controlled. It shows only value and sends each edit to onValueChange, so
    // text the caller does not store back is discarded.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        shape = RoundedCornerShape(14.dp),
    )
}
