/*
 * Shows the helper line under the destination field, choosing an error text or a format hint from
 * the caller's validity flag and the length of destBody.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class DestinationWarning(
    private val codeValid: Boolean,
    private val destBody: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (destBody.value.length >= 8 && !codeValid) {
            Text(
                "شماره پذیرنده اشتباه است — کد را بازبینی کنید",
                color = MaterialTheme.colorScheme.error,
                fontSize = 10.5.sp
            )
        } else if (destBody.value.length > 0) {
            // A non-empty entry shorter than 8 characters, or any valid one, gets the format hint.
            // An empty entry shows nothing.
            Text(
                "کد پرداخت ۸ کاراکتری است — خط تیره لازم نیست",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp
            )
        }
    }
}
