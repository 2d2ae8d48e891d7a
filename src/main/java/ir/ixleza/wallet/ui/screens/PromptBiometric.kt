/*
 * Wraps AndroidX Biometric in three pieces: a capability check, a prompt that reports only
 * success, and the flow that turns biometric login on after a passed prompt.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ir.ixleza.wallet.data.Prefs

/** Whether this device can check a fingerprint or face now. */
fun canUseBiometric(ctx: Context): Boolean =
    BiometricManager.from(ctx).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

/** Shows the system biometric prompt over [ctx] (the activity); [onSuccess] runs once it passes. */
fun showBiometricPrompt(ctx: Context, title: String, onSuccess: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity. Any other context returns at once, and onSuccess
    // never runs.
    val activity = ctx as? FragmentActivity ?: return
    // Only success is handled. Errors, cancelling and the PIN button all close the prompt without
    // calling back.
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
    }
    // The library requires a negative button when only biometrics are allowed. BIOMETRIC_WEAK
    // matches the level used by canUseBiometric.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setNegativeButtonText("ورود با پین")
        .setAllowedAuthenticators(BIOMETRIC_WEAK)
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
}

/** Turns biometric login on once the user passes the prompt: [bio] and [Prefs.biometric] become true. */
fun promptBiometric(ctx: Context, bio: MutableState<Boolean>) {
    showBiometricPrompt(ctx, "فعال‌سازی اثر انگشت") {
        bio.value = true
        Prefs.biometric = true
        Toast.makeText(ctx, "اثر انگشت فعال شد", Toast.LENGTH_SHORT).show()
    }
}
