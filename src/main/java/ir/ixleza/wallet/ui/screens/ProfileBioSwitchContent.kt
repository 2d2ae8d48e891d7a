/*
 * Renders the biometric login toggle, which appears only when the device supports biometrics. Its
 * checked state comes from the shared bio state, and the two directions of a flip are handled in
 * different places.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.ixleza.wallet.data.Prefs

@Composable
internal fun ProfileBioSwitchContent(
    canBio: Boolean,
    ctx: Context,
    bio: MutableState<Boolean>,
) {
    run {
        // Returning here emits no composable at all, so unsupported devices get no empty switch.
        if (!canBio) return
        Switch(
            checked = bio.value,
            onCheckedChange = { on ->
                if (on) promptBiometric(ctx, bio)
                else {
                    // Switching off is immediate: the toggle state is cleared, the stored
                    // biometric data is cleared through Prefs, and a short toast confirms it.
                    bio.value = false
                    Prefs.clearBiometric()
                    Toast.makeText(ctx, "اثر انگشت غیرفعال شد", Toast.LENGTH_SHORT).show()
                }
            },
        )
    }
}
