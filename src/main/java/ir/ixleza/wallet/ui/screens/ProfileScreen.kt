/*
 * Builds the scrollable profile page from remembered Compose state: the signed-in user loaded once
 * from the server, the biometric flag seeded from Prefs, and busy flags for the voice sample, the
 * update check and logout. The user card and the phone note appear only after the load succeeds. A
 * failed load shows an error banner instead, and the rest of the page stays usable. InfoRow and
 * CardDivider are row helpers for the profile card.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.AppUpdate
import ir.ixleza.wallet.data.MeUser
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.TtsVoice
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.coroutines.launch

/**
 * Profile: identity from `GET auth/me`, the biometric switch, the voice test, the app version
 * with the update check, and log out.
 */
@Composable
fun ProfileScreen(onLoggedOut: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val user = remember { mutableStateOf<MeUser?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Checked once when the screen enters composition and kept for as long as it stays there.
    val canBio = remember { canUseBiometric(ctx) }
    // Starts from the saved Prefs value; ProfileBioSwitchContent receives this same state object.
    val bio = remember { mutableStateOf(Prefs.biometric) }
    val samplePlaying = remember { mutableStateOf(false) }
    val updateChecking = remember { mutableStateOf(false) }
    // The installed version code is held as state and handed to the update-check button.
    val appCode = remember { mutableStateOf(AppUpdate.installedVersionCode(ctx)) }
    val loggingOut = remember { mutableStateOf(false) }
    // Keyed on Unit, so the request runs once each time the screen enters composition, not on
    // every recomposition. Ok stores the user, Err shows the server's message, and Fail shows a
    // fixed connection-failure text.
    LaunchedEffect(Unit) {
        when (val r = callApi(MeRequest())) {
            is ApiOutcome.Ok -> user.value = r.data.user
            is ApiOutcome.Err -> error.value = r.message
            is ApiOutcome.Fail -> error.value = "ارتباط با سرور برقرار نشد"
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("پروفایل", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        error.value?.let { ErrorBanner(it) }
        user.value?.let { u ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { ProfileInfoContent(u, clipboard, ctx) } }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("ورود با اثر انگشت", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        ProfileBioNoteContent(canBio)
                    }
                    ProfileBioSwitchContent(canBio, ctx, bio)
                }
                user.value?.let { ProfilePhoneNoteContent(it) }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                // The button stays disabled from the click until the callback clears
                // samplePlaying, so only one sample can run at a time.
                OutlinedButton(
                    onClick = {
                        samplePlaying.value = true
                        // The result arrives on the voice queue's thread.
                        TtsVoice.testFlow(ctx) { err ->
                            ContextCompat.getMainExecutor(ctx).execute {
                                // This runs on the main thread through the executor above, so the
                                // state write and the Toast happen there. samplePlaying clears on
                                // success and on error alike, which re-enables the button, and
                                // only a non-null err is shown.
                                samplePlaying.value = false
                                err?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
                            }
                        }
                    },
                    enabled = !samplePlaying.value,
                ) { ProfileSampleButtonContent(samplePlaying) }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // versionName gives an empty string when the version can't be read; the result is
                // passed through Fmt.fa for display.
                Text("نسخهٔ برنامه: ${Fmt.fa(versionName(ctx))}", Modifier.weight(1f), fontSize = 14.sp)
                // Whatever UpdateCheckButton returns is invoked right away inside this row; it
                // shares scope, updateChecking and appCode with this screen.
                UpdateCheckButton(scope, ctx, updateChecking, appCode)()
            }
        }
        // Clicks are ignored while loggingOut is true. LogoutAction serves as the coroutine body
        // and receives the same loggingOut state.
        Button(
            onClick = { if (!loggingOut.value) scope.launch(block = LogoutAction(ctx, onLoggedOut, loggingOut)) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A small spinner replaces the label while loggingOut is true.
            if (loggingOut.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("خروج از حساب")
        }
    }
}

/**
 * Returns an empty string when the package lookup throws or versionName is null.
 */
private fun versionName(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull().orEmpty()

/** One labelled row of the profile card; [onCopy] adds a copy button. */
@Composable
internal fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    copyable: Boolean = false,
    onCopy: (() -> Unit)? = null,
    subtitle: String? = null,
    valueColor: Color? = null,
) {
    // The text column takes the remaining width, which pushes the optional copy icon to the row's
    // end.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null valueColor falls back to the theme's onSurface colour.
            Text(value, fontSize = 14.sp, color = valueColor ?: MaterialTheme.colorScheme.onSurface)
            subtitle?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Both conditions are required: copyable without onCopy, or onCopy without copyable, shows
        // no icon.
        if (copyable && onCopy != null) {
            Icon(Icons.Filled.ContentCopy, "کپی $label", Modifier.size(18.dp).clickable(onClick = onCopy))
        }
    }
}

/**
 * A thin divider placed between the profile card's rows.
 */
@Composable
internal fun CardDivider() = HorizontalDivider(thickness = 0.5.dp)
