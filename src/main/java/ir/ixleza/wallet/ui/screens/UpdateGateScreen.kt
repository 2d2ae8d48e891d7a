/*
 * Drives the update page through a small state machine held in `step`: Idle, NeedPermission,
 * Downloading, Ready or Failed. The `start` lambda moves between these steps. It goes to
 * NeedPermission while the app may not install packages; otherwise it downloads the release APK in
 * a coroutine, feeding three progress states the Downloading view reads. Once the file is saved,
 * it opens the installer at once and keeps the file so the Ready step can reopen it. Any exception
 * from download or install lands in Failed, whose retry calls `start` again.
 */
package ir.ixleza.wallet.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.AppReleaseData
import ir.ixleza.wallet.data.AppUpdate
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.ErrorBanner
import java.io.File
import kotlinx.coroutines.launch

/**
 * The "update required" page: allow installs from this app, download [rel]'s APK with progress,
 * then hand it to the package installer. [onDismiss] is null for the forced gate, which can't be left.
 */
@Composable
internal fun UpdateGateScreen(rel: AppReleaseData, onDismiss: (() -> Unit)?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf<GateStep>(GateStep.Idle) }
    val fraction = remember { mutableFloatStateOf(0f) }
    val read = remember { mutableLongStateOf(0L) }
    // -1 stands for an unknown size. The progress text adds the "of total" part only when this is
    // above zero, so a download without a known length shows only the bytes read.
    val total = remember { mutableLongStateOf(-1L) }
    val apk = remember { mutableStateOf<File?>(null) }
    // The handler is switched on only when `onDismiss` is non-null. With a null callback this
    // screen takes no back press.
    BackHandler(enabled = onDismiss != null) { onDismiss?.invoke() }
    // Every entry point shares this lambda: the first button, "continue" after the settings trip,
    // and retry. That way the permission is checked again each time, for example after the user
    // returns from the unknown-apps setting.
    val start: () -> Unit = {
        if (!AppUpdate.canInstallUpdates(ctx)) step.value = GateStep.NeedPermission
        else {
            // The step is set before the coroutine starts, so the progress bar appears on the same
            // frame as the tap.
            step.value = GateStep.Downloading
            scope.launch {
                step.value = try {
                    // The callback fires during the download with the fraction, bytes read and
                    // total. Each value goes into its own state, so the progress bar and the text
                    // recompose as bytes arrive.
                    val f = AppUpdate.downloadUpdateApk(ctx, rel) { fr, r, t -> fraction.floatValue = fr; read.longValue = r; total.longValue = t }
                    // The file is stored before the installer is launched. If `launchInstall`
                    // throws, the step still becomes Failed, but the file reference is kept.
                    apk.value = f
                    AppUpdate.launchInstall(ctx, f)
                    GateStep.Ready
                } catch (e: Exception) {
                    // Exceptions with no message fall back to a fixed download-failed text, so the
                    // banner is never empty.
                    GateStep.Failed(e.message ?: "دانلود آپدیت ممکن نشد")
                }
            }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("به‌روزرسانی لازم است", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A blank `versionFa` falls back to the plain `version`. The date part, in parentheses, is
        // added only when `releaseDateFa` gives a value.
        Text("نسخهٔ ${rel.versionFa.ifBlank { rel.version }} کارنیلا منتشر شده است" +
            (AppUpdate.releaseDateFa(rel)?.let { " ($it)" } ?: ""), fontSize = 14.sp)
        rel.notes.forEach { Text("• $it", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        when (val s = step.value) {
            GateStep.Idle -> Button(onClick = start) { Text("دریافت و نصب") }
            GateStep.NeedPermission -> {
                Text("برای نصب، اجازهٔ «نصب برنامه‌های ناشناس» را به کارنیلا بدهید.", fontSize = 13.sp)
                Button(onClick = { AppUpdate.openUnknownAppsSetting(ctx) }) { Text("رفتن به تنظیمات") }
                TextButton(onClick = start) { Text("ادامه") }
            }
            GateStep.Downloading -> {
                LinearProgressIndicator(progress = { fraction.floatValue }, modifier = Modifier.fillMaxWidth())
                Text(
                    Fmt.pctFa(fraction.floatValue) + " · " + Fmt.mbFa(read.longValue) +
                        (if (total.longValue > 0) " از " + Fmt.mbFa(total.longValue) else ""),
                    fontSize = 13.sp,
                )
            }
            GateStep.Ready -> {
                Text("فایل نصب آماده است.", fontSize = 13.sp)
                // The install button reuses the saved file instead of downloading again. If no
                // file was kept, the tap does nothing.
                Button(onClick = { apk.value?.let { AppUpdate.launchInstall(ctx, it) } }) { Text("نصب") }
            }
            is GateStep.Failed -> {
                ErrorBanner(s.message)
                Button(onClick = start) { Text("تلاش دوباره") }
            }
        }
    }
}
