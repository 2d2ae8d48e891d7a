/*
 * Lets a composable be drawn on screen and also kept in a GraphicsLayer, so the same pixels can
 * later become a Bitmap. rememberPaperCapture creates the handle, PaperCaptureHost records into
 * its layer on each draw, and bitmap turns the last recording into an image.
 */
package ir.ixleza.wallet.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer

/** A handle on what [PaperCaptureHost] draws, so it can be rendered to a bitmap for export. */
class PaperCapture(internal val layer: GraphicsLayer) {
    /**
     * Renders the layer's last recording, so the host must have drawn at least once before this is
     * called.
     */
    suspend fun bitmap(): Bitmap = layer.toImageBitmap().asAndroidBitmap()
}

/**
 * The handle is keyed on the remembered layer, so it stays the same object across recompositions.
 */
@Composable
fun rememberPaperCapture(): PaperCapture {
    val layer = rememberGraphicsLayer()
    return remember(layer) { PaperCapture(layer) }
}

/** Draws [content] through the capture's layer, so the last frame drawn is what gets exported. */
@Composable
fun PaperCaptureHost(capture: PaperCapture, content: @Composable () -> Unit) {
    Box(
        Modifier.drawWithContent {
            // Recording on every draw keeps the layer in step with the content as it changes.
            capture.layer.record { this@drawWithContent.drawContent() }
            // Drawing the layer is what puts the content on screen; recording alone draws nothing
            // visible.
            drawLayer(capture.layer)
        },
    ) { content() }
}
