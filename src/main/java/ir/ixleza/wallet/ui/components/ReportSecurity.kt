/*
 * Draws decorative security-print elements for a report: a band of overlapping sine waves, short
 * tinted strokes at fixed fractional positions, a clipped line of tiny repeated text, and a Code
 * 39 barcode. Each composable draws on its own, on a Canvas or in a text box, and takes its colors
 * from ReportPaper. The barcode relies on the private pattern table at the end of the file, both
 * to filter the input characters and to lay out its bars.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun ReportGuillocheBand(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(26.dp)) {
        // Amplitude and stroke width are stored in dp and converted to pixels at draw time, while
        // phase is in radians and is added directly to the sine angle.
        data class Wave(val ampDp: Float, val phase: Float, val color: Color, val alpha: Float, val strokeDp: Float)

        // The background is filled first so every wave path is painted on top of it.
        drawRect(ReportPaper.Dark)
        val waves = listOf(
            Wave(7f, 0f, ReportPaper.Teal, .55f, 1.3f),
            Wave(5f, 1.6f, ReportPaper.Indigo, .40f, 1.3f),
            Wave(8f, 3.4f, ReportPaper.Teal, .28f, 1.3f),
            Wave(4f, 5.1f, ReportPaper.Dark, .22f, .9f),
        )
        val width = size.width
        val height = size.height
        // Stopping at zero width avoids dividing by zero in the x / width angle below.
        if (width <= 0f) return@Canvas
        val stepPx = 3.dp.toPx()
        waves.forEach { wave ->
            val ampPx = wave.ampDp.dp.toPx()
            val path = Path()
            val mid = height / 2f
            path.moveTo(0f, mid)
            var x = 0f
            // Samples are taken every 3dp, so the last point can land up to one step short of the
            // right edge.
            while (x <= width) {
                // The angle runs from phase to 9π + phase across the width, which is 4.5 sine
                // periods. At x = width/2 it is 4.5π + phase, and the different phases offset the
                // curves so they cross.
                val angle = (x / width) * Math.PI.toFloat() * 9f + wave.phase
                path.lineTo(x, mid + sin(angle.toDouble()).toFloat() * ampPx)
                x += stepPx
            }
            drawPath(path, wave.color.copy(alpha = wave.alpha), style = Stroke(width = wave.strokeDp.dp.toPx()))
        }
    }
}

@Composable
fun ReportFibers(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val width = size.width
        val height = size.height
        // Both dimensions must be positive, since positions are fractions of them.
        if (width <= 0 || height <= 0) return@Canvas
        listOf(
            Triple(.12f, .08f, ReportPaper.Teal),
            Triple(.31f, .83f, ReportPaper.Indigo),
            Triple(.57f, .16f, ReportPaper.Indigo),
            Triple(.74f, .71f, ReportPaper.Teal),
            Triple(.18f, .55f, ReportPaper.Teal),
            Triple(.88f, .30f, ReportPaper.Indigo),
        ).forEach { (fx, fy, color) ->
            val lengthPx = 16.dp.toPx()
            val cx = width * fx
            val cy = height * fy
            // The tilt comes from the fractions. For (.12, .08) it is 0.12*360 + 0.08*90 = 43.2 +
            // 7.2 = 50.4 degrees.
            val angle = Math.toRadians((fx * 360 + fy * 90).toDouble())
            // dx and dy are half of a 16dp vector, so each stroke is centred on (cx, cy).
            val dx = (cos(angle).toFloat() * lengthPx) / 2f
            val dy = (sin(angle).toFloat() * lengthPx) / 2f
            drawLine(
                color = color.copy(alpha = .16f),
                start = Offset(cx - dx, cy - dy),
                end = Offset(cx + dx, cy + dy),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
}

/**
 * The constant is five copies of one segment joined together, and the last copy omits its trailing
 * bullet.
 */
private const val MICROPRINT_TEXT =
    "IXLEZA•SECURE•RECEIPT•کارنیلا•رسید•امن•" +
        "IXLEZA•SECURE•RECEIPT•کارنیلا•رسید•امن•" +
        "IXLEZA•SECURE•RECEIPT•کارنیلا•رسید•امن•" +
        "IXLEZA•SECURE•RECEIPT•کارنیلا•رسید•امن•" +
        "IXLEZA•SECURE•RECEIPT•کارنیلا•رسید•امن"

@Composable
fun ReportMicroprintLine(modifier: Modifier = Modifier) {
    // The 4dp height together with the rectangle clip cuts off any glyph area that falls outside
    // the strip.
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RectangleShape),
        contentAlignment = Alignment.TopStart
    ) {
        // Because softWrap is false, the text stays on one line, and Clip cuts it at the box's
        // right edge.
        BasicText(
            text = MICROPRINT_TEXT,
            style = TextStyle(
                color = ReportPaper.Emerald50.copy(alpha = .25f),
                fontSize = 3.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                letterSpacing = .63.sp,
            ),
            overflow = TextOverflow.Clip,
            softWrap = false,
        )
    }
}

// Code 39 barcode of the value, framed by '*' start/stop; characters outside the table are dropped.
@Composable
fun ReportCode39Barcode(value: String, modifier: Modifier = Modifier) {
    val chars = buildString {
        append('*')
        // Uppercasing lets lowercase letters match the table. A '*' inside the value is kept
        // because the table contains it.
        value.uppercase().forEach { c -> if (c in Code39Table) append(c) }
        append('*')
    }.toList()
    Canvas(modifier.fillMaxWidth().height(34.dp)) {
        val wideMul = 5f
        val narrowMul = 2f
        val gapMul = 2f
        // The first pass measures the code in units. For '0', three wide and six narrow elements
        // give 3*5 + 6*2 = 27, and the gap brings it to 29.
        var totalUnits = 0f
        chars.forEach { ch ->
            val pattern = Code39Table[ch] ?: return@forEach
            pattern.forEach { p -> totalUnits += if (p == 'w') wideMul else narrowMul }
            totalUnits += gapMul
        }
        if (totalUnits <= 0f) return@Canvas
        // Scaling the unit to the canvas width makes the bars, including the gap after the stop
        // character, fill the width exactly.
        val unit = size.width / totalUnits
        var x = 0f
        for (ch in chars) {
            val pattern = Code39Table[ch] ?: continue
            pattern.forEachIndexed { i, p ->
                val w = (if (p == 'w') wideMul else narrowMul) * unit
                // Elements at even indices are bars and are painted. Elements at odd indices are
                // spaces and only advance x.
                if (i % 2 == 0) {
                    drawRect(ReportPaper.Dark, Offset(x, 0f), Size(w, size.height))
                }
                x += w
            }
            // The narrow inter-character gap separates adjacent symbols.
            x += gapMul * unit
        }
    }
}

// Code-39 pattern table (n = narrow, w = wide; even positions are bars, odd positions are spaces).
private val Code39Table: Map<Char, String> = mapOf(
    '0' to "nnnwwnwnn", '1' to "wnnwnnnnw", '2' to "nnwwnnnnw", '3' to "wnwwnnnnn",
    '4' to "nnnwwnnnw", '5' to "wnnwwnnnn", '6' to "nnwwwnnnn", '7' to "nnnwnnwnw",
    '8' to "wnnwnnwnn", '9' to "nnwwnnwnn", 'A' to "wnnnnwnnw", 'B' to "nnwnnwnnw",
    'C' to "wnwnnwnnn", 'D' to "nnnnwwnnw", 'E' to "wnnnwwnnn", 'F' to "nnwnwwnnn",
    'G' to "nnnnnwwnw", 'H' to "wnnnnwwnn", 'I' to "nnwnnwwnn", 'J' to "nnnnwwwnn",
    'K' to "wnnnnnnww", 'L' to "nnwnnnnww", 'M' to "wnwnnnnwn", 'N' to "nnnnwnnww",
    'O' to "wnnnwnnwn", 'P' to "nnwnwnnwn", 'Q' to "nnnnnnwww", 'R' to "wnnnnnwwn",
    'S' to "nnwnnnwwn", 'T' to "nnnnwnwwn", 'U' to "wwnnnnnnw", 'V' to "nwwnnnnnw",
    'W' to "wwwnnnnnn", 'X' to "nwnnwnnnw", 'Y' to "wwnnwnnnn", 'Z' to "nwwnwnnnn",
    '-' to "nwnnnnwnw", '.' to "wwnnnnwnn", ' ' to "nwwnnnwnn", '*' to "nwnnwnwnn",
)
