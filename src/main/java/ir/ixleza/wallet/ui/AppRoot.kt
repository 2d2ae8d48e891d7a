package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ir.ixleza.wallet.data.AppReleaseData
import ir.ixleza.wallet.data.AppUpdate
import ir.ixleza.wallet.data.IxlezaBeep
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.ui.screens.LockScreen
import ir.ixleza.wallet.ui.screens.LoginFlow
import ir.ixleza.wallet.ui.screens.UpdateGateScreen
import ir.ixleza.wallet.ui.theme.IxlezaTheme
import kotlinx.coroutines.delay

/** How long the splash plays before the app picks its phase. */
private const val SPLASH_MS = 1_800L

/**
 * The app's root: the theme and the [AppPhase] switch. Boot plays the splash, then goes to Login
 * without a session, to Locked when the app lock or biometric login is on, else to Main. An
 * expired session returns to Login from any phase.
 */
@Composable
fun AppRoot() {
    IxlezaTheme {
        val ctx = LocalContext.current
        val phase = remember { mutableStateOf<AppPhase>(AppPhase.Boot) }
        LaunchedEffect(Unit) {
            IxlezaBeep.ensure(ctx)
            collectSessionExpiry(ctx, phase)
        }
        // A release newer than this build locks the app behind the update gate; each start reads the feed afresh.
        val forcedUpdate = remember { mutableStateOf<AppReleaseData?>(null) }
        LaunchedEffect(Unit) { forcedUpdate.value = AppUpdate.checkForForceUpdate(ctx, force = true) }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val gate = forcedUpdate.value ?: manualUpdateGate.value
            if (gate != null) UpdateGateScreen(gate, if (forcedUpdate.value == null) ({ manualUpdateGate.value = null }) else null)
            else when (phase.value) {
                AppPhase.Boot -> {
                    AnimatedVisibility(visible = true, content = splashContent)
                    LaunchedEffect(Unit) {
                        delay(SPLASH_MS)
                        phase.value = when {
                            !Session.hasSession() -> AppPhase.Login
                            Prefs.appLock || Prefs.biometric -> AppPhase.Locked
                            else -> AppPhase.Main
                        }
                    }
                }
                // The login and lock screens come with their own flows.
                AppPhase.Login -> LoginFlow(onLoggedIn = { phase.value = AppPhase.Main })
                AppPhase.Locked -> LockScreen(
                    onUnlocked = { phase.value = AppPhase.Main },
                    onLoggedOut = { phase.value = AppPhase.Login },
                )
                AppPhase.Main -> MainScaffold(onLoggedOut = { phase.value = AppPhase.Login })
            }
        }
    }
}
