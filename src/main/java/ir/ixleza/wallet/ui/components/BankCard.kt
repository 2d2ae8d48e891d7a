/*
 * Draws a wallet balance card in Compose as three stacked layers inside one rounded Box: a Canvas
 * of procedural rings and dots, a vertical sheen, and a Column of text content. The ring art is
 * laid out in a fixed 400 by 252 design space and scaled to the measured frame. Data flows in as
 * plain parameters and goes through Fmt for display. The card number is the only interactive part:
 * tapping it copies the unformatted number and shows a toast. EmvChip and ContactlessWaves are
 * small fixed-size Canvas helpers placed in the chip row.
 */
package ir.ixleza.wallet.ui.components

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.theme.GoldFoil1
import ir.ixleza.wallet.ui.theme.GoldFoil2
import ir.ixleza.wallet.ui.theme.GoldFoil3
import ir.ixleza.wallet.ui.theme.GoldFoil4
import ir.ixleza.wallet.ui.theme.GradientBottom
import ir.ixleza.wallet.ui.theme.GradientMid
import ir.ixleza.wallet.ui.theme.GradientTop
import ir.ixleza.wallet.ui.theme.IxlezaGoldDot

/**
 * Bank card drawn natively with the canvas — no background image.
 *
 * Tapping the card number copies it to the clipboard.
 */
@Composable
fun BankCard(
    balance: String?,
    cardNumber: String?,
    holderName: String,
    memberSince: String?,
    modifier: Modifier = Modifier,
) {
    // Composition locals can only be read during composition, so the context and clipboard are
    // captured here for later use inside the non-composable click lambda.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Children paint in order: art, then sheen, then content. The clip comes before border and
    // background so the gradient follows the 18dp corners. An infinite end offset makes the
    // gradient run to the bottom-right corner of the bounds.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1.586f)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(
                    listOf(GradientTop, GradientMid, GradientBottom),
                    start = Offset.Zero,
                    end = Offset.Infinite,
                ),
            ),
    ) {
        // ── procedural art: three ring layers and a dot grid, scaled to the frame ──
        Canvas(Modifier.fillMaxSize()) {
            // Per-axis factors that map the 400 by 252 design space to pixels. For example, an 800
            // by 504 px card gives sx = sy = 2. The 1.586 aspect ratio is close to 400/252 (about
            // 1.587), so the rings stay nearly circular.
            val sx = size.width / 400f
            val sy = size.height / 252f

            // Concentric ring sets: top corner, bottom corner and centre.
            repeat(13) { i ->
                drawOval(
                    color = IxlezaGoldDot.copy(alpha = 0.10f),
                    topLeft = Offset((342f - (30f + i * 26f)) * sx, (-34f - (30f + i * 26f)) * sy),
                    size = Size((60f + i * 52f) * sx, (60f + i * 52f) * sy),
                    style = Stroke(width = 0.6.dp.toPx()),
                )
            }
            // Each set of rings shares one centre: topLeft is the centre minus the radius, and
            // size is twice the radius. This set is centred at design point (-26, 292), below the
            // bottom edge. Radii run from 26 to 26 + 10·24 = 266 units. The first set uses centre
            // (342, -34) and radii 30 to 342.
            repeat(11) { i ->
                drawOval(
                    color = IxlezaGoldDot.copy(alpha = 0.08f),
                    topLeft = Offset((-26f - (26f + i * 24f)) * sx, (292f - (26f + i * 24f)) * sy),
                    size = Size((52f + i * 48f) * sx, (52f + i * 48f) * sy),
                    style = Stroke(width = 0.6.dp.toPx()),
                )
            }
            // These rings are centred on the real card centre instead of a design point. Their
            // radii are 40 + 34i units, so the outermost (i = 8) has a radius of 312 units and
            // reaches past every edge.
            repeat(9) { i ->
                drawOval(
                    color = Color.White.copy(alpha = 0.045f),
                    topLeft = Offset(size.width / 2 - (40f + i * 34f) * sx, size.height / 2 - (40f + i * 34f) * sy),
                    size = Size((80f + i * 68f) * sx, (80f + i * 68f) * sy),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
            // Faint dot grid over the whole card.
            val dust = 20.dp.toPx()
            // The grid starts one step in from the edges, and the strict less-than checks leave
            // out any dot on the far edges. For example, a 340dp-wide card gets columns at 20, 40,
            // …, 320dp, which is 16 columns. The number of draw calls grows with the card's area.
            var dx = dust
            while (dx < size.width) {
                var dy = dust
                while (dy < size.height) {
                    drawCircle(
                        IxlezaGoldDot.copy(alpha = 0.025f),
                        radius = 0.5.dp.toPx(),
                        center = Offset(dx, dy),
                    )
                    dy += dust
                }
                dx += dust
            }
        }

        // Top-to-bottom sheen over the art.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to Color.White.copy(alpha = 0.06f),
                    0.45f to Color.Transparent,
                    1.00f to Color.Black.copy(alpha = 0.30f),
                ),
            ),
        )

        // ── content ──
        Column(
            Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Brand | site.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The weight lets this column take all the width the site label does not need,
                // which pushes that label to the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("نمونه", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    Text("کیف پول الکترونیک", color = Color(0x99FFFFFF), fontSize = 8.sp)
                }
                Text("NEMOONE.EXAMPLE", color = Color(0xB3FFFFFF), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.4.sp)
            }

            // The three weighted spacers (0.6, 0.5, 0.7) share the leftover height in proportion.
            // For example, 90dp of free height splits into 30, 25 and 35dp.
            Spacer(Modifier.weight(0.6f))

            // Balance amount beside the currency unit.
            Text("موجودی قابل استفاده", color = Color(0x99FFFFFF), fontSize = 8.sp)
            // Bottom alignment sets the smaller currency label level with the foot of the larger
            // amount. Its 2dp bottom padding then lifts it a little.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                Text(Fmt.toman(balance), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(4.dp))
                Text(
                    "تومان",
                    color = Color(0xBFFFFFFF),
                    fontSize = 9.5.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }

            Spacer(Modifier.weight(0.5f))

            // Chip + contactless above the PAN.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The chip and the wave icon have fixed sizes, so this row's height does not
                // depend on the card's size.
                EmvChip()
                Spacer(Modifier.width(8.dp))
                ContactlessWaves()
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Gold-foil PAN. Tap to copy.
                Text(
                    text = Fmt.panGrouped(cardNumber),
                    modifier = Modifier.clickable {
                        // A null number becomes empty, and the blank check then skips both the
                        // copy and the toast. The clipboard gets the raw digits, while the toast
                        // shows the grouped form.
                        val raw = cardNumber.orEmpty()
                        if (raw.isNotBlank()) {
                            clipboard.setText(AnnotatedString(raw))
                            Toast.makeText(ctx, "شماره کارت کپی شد — ${Fmt.panGrouped(raw)}", Toast.LENGTH_SHORT).show()
                        }
                    },
                    style = TextStyle(
                        brush = Brush.linearGradient(listOf(GoldFoil1, GoldFoil2, GoldFoil3, GoldFoil4)),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.6.sp,
                    ),
                )
            }

            Spacer(Modifier.weight(0.7f))

            // Holder | member since (centre) | pay site.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                // The site label has no weight, so it is measured first. The holder column and the
                // member-since text then split the rest 1.45 to 1. For example, 200dp left gives
                // about 118dp and 82dp.
                Column(Modifier.weight(1.45f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("دارنده کارت", color = Color(0x8CFFFFFF), fontSize = 7.5.sp)
                    Text(holderName, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                // A null date still takes its weighted slot as empty text, so the site label keeps
                // its place at the end.
                Text(
                    text = if (memberSince == null) "" else "عضویت ${Fmt.jalaliMonthYear(memberSince)}",
                    modifier = Modifier.weight(1f),
                    color = Color(0xF2FFFFFF),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text("PAY.NEMOONE.EXAMPLE", color = Color(0xF2FFFFFF), fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.4.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Draws a chip as a gold gradient rounded rectangle with a darker outline and contact bars. Every
 * position is a fraction of the 36 by 25dp canvas, so the drawing is fixed once the size is set.
 */
@Composable
private fun EmvChip() {
    Canvas(Modifier.size(36.dp, 25.dp)) {
        // The gradient end is set to the canvas size explicitly, so the shading runs corner to
        // corner.
        val gold = Brush.linearGradient(
            listOf(Color(0xFFF5DFA0), Color(0xFFDEB661), Color(0xFFB4882F)),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        // The fill is drawn before the stroke so the outline sits on top. Both use the same corner
        // radius so their edges line up.
        drawRoundRect(gold, cornerRadius = CornerRadius(5.5.dp.toPx()))
        drawRoundRect(Color(0xFF8F6B23), cornerRadius = CornerRadius(5.5.dp.toPx()), style = Stroke(width = 1.dp.toPx()))
        // EMV contact chip: two vertical + two horizontal contact bars
        val dark = Color(0xFF8F6B23).copy(alpha = 0.75f)
        // The vertical bars sit at 30% and 70% of the width, which is about 10.8dp and 25.2dp on a
        // 36dp chip.
        drawLine(dark, Offset(size.width * 0.3f, 0f), Offset(size.width * 0.3f, size.height), strokeWidth = 1.dp.toPx())
        drawLine(dark, Offset(size.width * 0.7f, 0f), Offset(size.width * 0.7f, size.height), strokeWidth = 1.dp.toPx())
        // The horizontal bars cover only the outer strips left of 30% and right of 70%. This
        // leaves the middle pad without a line across it.
        drawLine(dark, Offset(0f, size.height * 0.5f), Offset(size.width * 0.3f, size.height * 0.5f), strokeWidth = 1.dp.toPx())
        drawLine(dark, Offset(size.width * 0.7f, size.height * 0.5f), Offset(size.width, size.height * 0.5f), strokeWidth = 1.dp.toPx())
    }
}

@Composable
private fun ContactlessWaves() {
    // Draws three concentric arcs centred on the bottom-left corner, so they open toward the upper
    // right.
    Canvas(Modifier.size(14.dp)) {
        val c = Offset(0f, size.height)
        val white = Color.White.copy(alpha = 0.85f)
        // The radii are 0.28, 0.58 and 0.88 of the width, about 3.9, 8.1 and 12.3dp on 14dp. All
        // of them fit inside the canvas.
        repeat(3) { i ->
            val r = size.width * (0.28f + i * 0.30f)
            // Angles run clockwise from the positive x-axis, so going from -55° to 0° draws the
            // quarter above the centre's horizontal, ending level with it.
            drawArc(
                color = white,
                startAngle = -55f,
                sweepAngle = 55f,
                useCenter = false,
                topLeft = Offset(c.x - r, c.y - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = 1.2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 0f))),
            )
        }
    }
}
