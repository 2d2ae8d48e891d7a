/*
 * Shows one line of small, muted helper text under the biometric option; canBio picks between a
 * prompt to enable this device for touch-free login and a note that the device lacks biometrics,
 * so login uses the PIN.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfileBioNoteContent(canBio: Boolean) {
    run {
        Text(
            if (canBio)
                "این دستگاه را برای ورود بی‌لمس فعال کنید."
            else
                "این دستگاه بیومتریک پشتیبانی نمی‌کند — ورود با پین.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
    }
}
