/*
 * Unlocks a signed-in session either through the biometric prompt or by checking a four-digit PIN
 * with the server for the last used phone. usePin picks the mode. The PIN path reuses PinEntry,
 * pinErrorOf and PinErrorDialog from the login flow, and a passed check stores fresh tokens before
 * onUnlocked runs. Both log-out buttons launch LogoutAction in this screen's coroutine scope.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import kotlinx.coroutines.launch

/**
 * The app lock of [ir.ixleza.wallet.ui.AppPhase.Locked]: the biometric prompt when it is on, else
 * (or after it) the PIN checked with unlock=true; log out returns to Login.
 */
@Composable
internal fun LockScreen(onUnlocked: () -> Unit, onLoggedOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This value is written by the login phone step; when none is saved, an empty string is shown
    // and sent.
    val phone = Prefs.lastPhone.orEmpty()
    // This needs both the saved setting and current device support, and it is recomputed on every
    // recomposition, unlike usePin.
    val useBio = Prefs.biometric && canUseBiometric(ctx)
    // The screen starts in PIN mode only when biometrics are unavailable; once usePin is set to
    // true, nothing here sets it back.
    val usePin = remember { mutableStateOf(!useBio) }
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pinError = remember { mutableStateOf<PinError?>(null) }
    // This is true after a 423 answer and false again after a 422; it controls whether the
    // log-out-and-in-again button shows.
    val locked = remember { mutableStateOf(false) }
    val loggingOut = remember { mutableStateOf(false) }
    val prompt = { showBiometricPrompt(ctx, "باز کردن قفل برنامه", onUnlocked) }
    // Keyed on Unit, the prompt opens once when the screen enters composition, not on every
    // recomposition.
    if (useBio) LaunchedEffect(Unit) { prompt() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("برنامه قفل است", style = MaterialTheme.typography.titleLarge)
        Text(Fmt.fa(phone), fontSize = 13.sp)
        if (usePin.value) {
            ErrorText(error.value)
            PinEntry(pin, busy.value, pinError.value != null) { p ->
                busy.value = true
                error.value = null
                scope.launch {
                    // A 423 or 422 answer opens the PIN error dialog. Any other Err shows its
                    // message inline, and Fail shows NET_ERROR.
                    when (val r = callApi { pinVerifyUnlock(phone, p) }) {
                        is ApiOutcome.Ok -> {
                            Session.save(r.data.accessToken, r.data.refreshToken)
                            onUnlocked()
                        }
                        is ApiOutcome.Err -> pinErrorOf(r)?.let { pinError.value = it; locked.value = it.locked } ?: run { error.value = r.message }
                        is ApiOutcome.Fail -> error.value = NET_ERROR
                    }
                    // The PIN is cleared after every outcome because PinEntry ignores keys once
                    // four digits are in.
                    pin.value = ""
                    busy.value = false
                }
            }
        } else {
            IconButton(onClick = prompt, modifier = Modifier.size(72.dp)) {
                Icon(Icons.Filled.Fingerprint, "اثر انگشت", Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            }
            OutlinedButton(onClick = { usePin.value = true }, content = retryWithPinLabel)
        }
        // The trailing Unit makes onClick return Unit instead of the launched Job; both log-out
        // buttons share this lambda.
        val logout = { scope.launch(block = LogoutAction(ctx, onLoggedOut, loggingOut)); Unit }
        // A locked PIN can only be reset through SMS: log out and in again.
        if (locked.value) {
            OutlinedButton(onClick = logout, enabled = !loggingOut.value, modifier = Modifier.fillMaxWidth(), content = logOutAndInAgainContent)
        }
        TextButton(onClick = logout, enabled = !loggingOut.value, content = logOutLabel)
    }
    PinErrorDialog(pinError)
}
