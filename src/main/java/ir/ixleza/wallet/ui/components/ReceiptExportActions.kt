/*
 * Builds the receipt's row of export buttons and the file and share helpers behind them. For an
 * image or a PDF, the PaperCapture is rendered to a bitmap and written under cacheDir/exports on
 * the IO dispatcher. The file then goes to shareFile, which wraps it in a FileProvider URI. The
 * text button shares shareText() as plain text, and the map button opens a geo URI directly. Every
 * launch goes through share, which turns a missing handler into a toast.
 */
package ir.ixleza.wallet.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The receipt's export row: the captured paper as an image or a PDF (cacheDir/exports, shared
 * through the FileProvider, where the chooser also offers saving), the receipt as text, and the
 * map at [geo] when the payment carried a location.
 */
@Composable
fun ReceiptExportActions(
    capture: PaperCapture,
    reference: String,
    shareText: () -> String,
    modifier: Modifier = Modifier,
    geo: Pair<Double, Double>? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The reference is reduced to letters, digits and dashes to form a file name, so "AB/12 3"
    // gives "Receipt-AB123". isLetterOrDigit also keeps non-Latin letters and digits.
    val name = "Receipt-" + reference.filter { it.isLetterOrDigit() || it == '-' }
    // This runs on the composition's scope. The capture suspends on the main thread, the file
    // write moves to IO, and sharing resumes on the main thread.
    fun export(pdf: Boolean) = scope.launch {
        try {
            val bmp = capture.bitmap()
            val file = withContext(Dispatchers.IO) { if (pdf) writePdf(ctx, bmp, "$name.pdf") else writePng(ctx, bmp, "$name.png") }
            shareFile(ctx, file, if (pdf) "application/pdf" else "image/png")
        } catch (e: Exception) {
            Toast.makeText(ctx, "ساخت فایل رسید ممکن نشد", Toast.LENGTH_SHORT).show()
        }
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ExportButton(Icons.Filled.Image, "تصویر", Modifier.weight(1f)) { export(pdf = false) }
        ExportButton(Icons.Filled.PictureAsPdf, "PDF", Modifier.weight(1f)) { export(pdf = true) }
        ExportButton(Icons.Filled.Share, "متن", Modifier.weight(1f)) {
            // shareText is called only on tap, so the shared text reflects the receipt at that
            // moment.
            share(ctx, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText()))
        }
        if (geo != null) ExportButton(Icons.Filled.Map, "نقشه", Modifier.weight(1f)) {
            val (lat, lng) = geo
            // Repeating the coordinates as q drops a pin at the spot. Without a chooser the
            // default map app opens, or share shows its toast if there is none.
            share(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")), chooser = false)
        }
    }
}

@Composable
private fun ExportButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) {
        Icon(icon, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * mkdirs creates the folder on first use. The same reference gives the same name, so a new export
 * replaces the earlier file.
 */
private fun exportFile(ctx: Context, name: String) = File(File(ctx.cacheDir, "exports").apply { mkdirs() }, name)

/**
 * PNG is lossless, so the quality argument of 100 has no effect.
 */
private fun writePng(ctx: Context, bmp: Bitmap, name: String): File =
    exportFile(ctx, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }

/** One page the size of the bitmap, with the bitmap drawn on it. */
private fun writePdf(ctx: Context, bmp: Bitmap, name: String): File {
    val doc = PdfDocument()
    try {
        // The page is sized to the bitmap's pixel dimensions, so drawing at 0,0 fills it exactly.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(bmp.width, bmp.height, 1).create())
        page.canvas.drawBitmap(bmp, 0f, 0f, null)
        doc.finishPage(page)
        return exportFile(ctx, name).also { f -> f.outputStream().use(doc::writeTo) }
    } finally {
        // The document is closed in finally, whether writing succeeded or threw.
        doc.close()
    }
}

/** Offers [file] (under cacheDir/exports) to other apps through the app's FileProvider. */
internal fun shareFile(ctx: Context, file: File, mime: String) {
    // The authority must match the FileProvider declared for the app, and the file must sit under
    // a path it shares. Otherwise getUriForFile throws, which export's catch turns into a toast.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    // The read grant lets the receiving app open the URI without any other access to this app's
    // files.
    share(ctx, Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

private fun share(ctx: Context, intent: Intent, chooser: Boolean = true) {
    // Only ActivityNotFoundException is caught; it means no installed app handles the intent.
    try {
        // The chooser lets the user pick a target each time, including saving where a target
        // offers it.
        ctx.startActivity(if (chooser) Intent.createChooser(intent, null) else intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, "برنامه‌ای برای این کار پیدا نشد", Toast.LENGTH_SHORT).show()
    }
}
