/*
 * Displays an already accepted destination in bold monospace primary color, appending a fixed
 * validity mark to lockedDisplay, which is shown as given with no check here.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class LockedDisplayLabel(
    private val lockedDisplay: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            lockedDisplay + "  ✓ معتبر",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontSize = 13.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
