/*
 * Shows a full-screen scanner whose state lives in ScanScreen: the permission, whether it was
 * asked, camera failure, the last rejection message and whether a code was accepted. Camera frames
 * and gallery images both go through decodeQr and then the shared onText handler, which routes the
 * text and lets only the first accepted code through. CameraPreview owns the CameraX binding and
 * its analysis thread, and releases both when it leaves composition. The overlay with guidance,
 * gallery picker, manual entry and back stays drawn over whichever content is shown.
 */
package ir.ixleza.wallet.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ir.ixleza.wallet.data.IxlezaBeep
import ir.ixleza.wallet.ui.components.QrPayload
import ir.ixleza.wallet.ui.components.QrRoute
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The merchant QR scanner: the camera with a QR analyzer, or a photo picked from the gallery,
 * both decoded by [decodeQr] and routed through [QrPayload.route]. An accepted code beeps and is
 * handed to [onCodeScanned]; a blank code means "close". Without the camera (no permission, no
 * device, a failed start) the screen offers manual entry in its place.
 */
@Composable
fun ScanScreen(onCodeScanned: (String) -> Unit, onManualEntry: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition; after that it changes only through the permission launcher's
    // result.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Stays false until the permission request answers, so after a denial the no-camera panel
    // appears only once the user has chosen.
    var asked by remember { mutableStateOf(false) }
    var cameraFailed by remember { mutableStateOf(false) }
    var rejected by remember { mutableStateOf<String?>(null) }
    var recognized by remember { mutableStateOf(false) }

    // Only the first accepted code counts; the analyzer may still deliver frames meanwhile.
    val onText: (String) -> Unit = { text ->
        if (!recognized) when (val r = QrPayload.route(text)) {
            is QrRoute.Code -> {
                // Set before the coroutine starts, so frames that arrive during the beep and the
                // delay are ignored and onCodeScanned is reached at most once from here.
                recognized = true
                rejected = null
                scope.launch {
                    IxlezaBeep.play()
                    delay(300)
                    onCodeScanned(r.code)
                }
            }
            is QrRoute.Rejected -> rejected = r.message
            // Text that routes to null changes nothing and leaves any earlier rejection on screen.
            null -> Unit
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        asked = true
        // A denial sets granted to false; with asked now true, the no-camera panel is shown.
        granted = ok
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // If the stream can't be opened or the file isn't a decodable image, the result is
            // null and leads to the not-found message below.
            val bmp = try { ctx.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) } catch (_: Exception) { null }
            val text = bmp?.let(::decodeQr)
            // Decoded text still goes through onText, so gallery codes follow the same routing and
            // first-code-only rule as camera frames.
            if (text != null) onText(text) else rejected = "کد QR در این تصویر پیدا نشد"
        }
    }
    LaunchedEffect(Unit) {
        if (!granted) permission.launch(Manifest.permission.CAMERA)
    }

    Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        if (granted && !cameraFailed) {
            // onFailed sets cameraFailed, which removes the preview and shows the no-camera panel.
            CameraPreview(onText) { cameraFailed = true }
        } else if (asked || cameraFailed) {
            // The way out when the camera can't start.
            Column(
                Modifier.align(Alignment.Center).padding(24.dp).testTag("scan-no-camera"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.NoPhotography, null, Modifier.size(48.dp), tint = Color.White.copy(alpha = .7f))
                Spacer(Modifier.height(8.dp))
                Text("دوربین در دسترس نیست", color = Color.White.copy(alpha = .8f), fontSize = 12.sp)
                Box(
                    Modifier.padding(top = 12.dp).border(1.dp, Color.White.copy(alpha = .5f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onManualEntry),
                ) { NoCameraManualEntryLabel() }
            }
        }
        Column(Modifier.fillMaxWidth()) {
            IconButton(onClick = { onCodeScanned("") }) { BackIcon() }
            ScanGuidance()
            if (recognized) RecognizingMerchantLine()
            rejected?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 14.dp), color = Color(0xFFFCA5A5), fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth().clickable { picker.launch("image/*") }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Image, null, tint = Color(0xFF_C5_A8_7C))
                Spacer(Modifier.width(8.dp))
                Text("انتخاب عکس QR از گالری", color = Color(0xFF_C5_A8_7C), fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth().clickable(onClick = onManualEntry).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Edit, null, tint = Color(0xFF_C5_A8_7C))
                Spacer(Modifier.width(8.dp))
                ManualEntryLabel()
            }
            Row(Modifier.fillMaxWidth().clickable { onCodeScanned("") }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BackIcon()
                Spacer(Modifier.width(8.dp))
                BackToPaymentLabel()
            }
        }
    }
}

/** The back camera's preview with a QR analyzer; [onFailed] when CameraX can't start or bind. */
@Composable
private fun CameraPreview(onText: (String) -> Unit, onFailed: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer is set only once, inside LaunchedEffect(Unit), so it calls through this state
    // to reach the newest onText.
    val latest by rememberUpdatedState(onText)
    val previewView = remember { PreviewView(ctx) }
    // A single background thread decodes frames one at a time; it is shut down in onDispose.
    val executor = remember { Executors.newSingleThreadExecutor() }
    AndroidView({ previewView }, Modifier.fillMaxSize())
    LaunchedEffect(Unit) {
        try {
            val provider = cameraProvider(ctx)
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // With KEEP_ONLY_LATEST, frames that arrive while one is being decoded are dropped in
            // favour of the newest, so no queue of frames builds up.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            val main = ContextCompat.getMainExecutor(ctx)
            // use closes each ImageProxy after decoding, and CameraX needs that before it delivers
            // the next frame. Found text is posted to the main executor because onText writes
            // Compose state.
            analysis.setAnalyzer(executor) { image -> image.use { decodeQr(it) }?.let { text -> main.execute { latest(text) } } }
            // Clears any earlier bindings on the provider before binding preview and analysis to
            // this screen's lifecycle owner.
            provider.unbindAll()
            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        } catch (e: Exception) {
            // Any failure in getting the provider, building the use cases or binding them switches
            // the screen to its no-camera panel.
            onFailed()
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Stops the analysis thread. runCatching keeps a failing provider lookup from throwing
            // during disposal.
            executor.shutdown()
            runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() }
        }
    }
}

/**
 * Suspends until the provider future's listener runs on the main executor; ProviderResumeRunnable
 * receives both the continuation and the future.
 */
private suspend fun cameraProvider(ctx: Context): ProcessCameraProvider = suspendCancellableCoroutine { cont ->
    val future = ProcessCameraProvider.getInstance(ctx)
    future.addListener(ProviderResumeRunnable(cont, future), ContextCompat.getMainExecutor(ctx))
}

/** The text of a QR code in [bitmap], or null when there is none. */
internal fun decodeQr(bitmap: Bitmap): String? {
    val w = bitmap.width
    val h = bitmap.height
    // Holds one ARGB int per pixel, e.g. a 1080×1920 photo needs 2,073,600 ints, about 8.3 MB.
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    return decodeQr(RGBLuminanceSource(w, h, px))
}

/** A camera frame's luminance (Y) plane decoded as a QR code. */
private fun decodeQr(image: ImageProxy): String? {
    // Plane 0 holds luminance, which is all a QR decode needs, so the chroma planes are not read.
    val plane = image.planes[0]
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // rowStride serves as the data width because rows may be padded, and the crop keeps only the
    // visible width. For example, width 640 with stride 704 reads 704-byte rows and uses the first
    // 640 bytes of each.
    return decodeQr(PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false))
}

private fun decodeQr(source: LuminanceSource): String? = try {
    // TRY_HARDER spends more time on each image searching for a code. Any decode exception,
    // including no code found, becomes null.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
} catch (_: Exception) {
    null
}
