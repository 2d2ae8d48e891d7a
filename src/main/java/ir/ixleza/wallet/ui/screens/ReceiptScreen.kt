/*
 * Shows the result of a completed payment and renders it as a printable receipt. ReceiptScreen
 * reads the receipt held by PayFlow once, shows a success header, and hosts
 * AntiForgeryReceiptPaper inside a capture host. The same capture handle goes to the export
 * actions, so they act on the paper as drawn. The paper is built from fixed colors, a rotated
 * watermark, fixed-position fibers, sine-wave bands, party cards, detail fields, a QR code of a
 * verification URL and a Code 39 barcode of the reference. Ltr switches nested content to
 * left-to-right for Latin text and codes, and an empty state with a home button replaces
 * everything when no receipt exists.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.Receipt
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import ir.ixleza.wallet.ui.components.BrandButton
import ir.ixleza.wallet.ui.components.EmptyState
import ir.ixleza.wallet.ui.components.PaperCaptureHost
import ir.ixleza.wallet.ui.components.Qr
import ir.ixleza.wallet.ui.components.ReceiptExportActions
import ir.ixleza.wallet.ui.components.ixlezaGradient
import ir.ixleza.wallet.ui.components.rememberPaperCapture
import ir.ixleza.wallet.ui.theme.IxlezaSuccess
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

/**
 * The paper uses its own fixed palette instead of MaterialTheme colors, so its look does not
 * follow the app theme.
 */
private val PaperBg = Color(0xFFFDFDF9)
private val PaperInk = Color(0xFF022C22)
private val PaperDark = Color(0xFF052E2B)
private val PaperTeal = Color(0xFF00A693)
private val PaperIndigo = Color(0xFF4A5FC1)
private val StampGreen = Color(0xFF047857)

// Code 39 patterns: nine elements per character, 'w' = wide, 'n' = narrow (bars and spaces alternate).
private val Code39Table: Map<Char, String> = mapOf(
    '0' to "000110100", '1' to "100100001", '2' to "001100001", '3' to "101100000",
    '4' to "000110001", '5' to "100110000", '6' to "001110000", '7' to "000100101",
    '8' to "100100100", '9' to "001100100", 'A' to "100001001", 'B' to "001001001",
    'C' to "101001000", 'D' to "000011001", 'E' to "100011000", 'F' to "001011000",
    'G' to "000001101", 'H' to "100001100", 'I' to "001001100", 'J' to "000011100",
    'K' to "100000011", 'L' to "001000011", 'M' to "101000010", 'N' to "000010011",
    'O' to "100010010", 'P' to "001010010", 'Q' to "000000111", 'R' to "100000110",
    'S' to "001000110", 'T' to "000010110", 'U' to "110000001", 'V' to "011000001",
    'W' to "111000000", 'X' to "010010001", 'Y' to "110010000", 'Z' to "011010000",
    '-' to "010000101", '.' to "110000100", ' ' to "011000100", '*' to "010010100",
).mapValues { (_, bits) -> buildString { for (b in bits) append(if (b == '1') 'w' else 'n') } }

/**
 * Both exits, the empty-state button and the final button, call PayFlow.clear() before onHome(),
 * so leaving this screen always goes through the same two steps.
 */
@Composable
fun ReceiptScreen(onHome: () -> Unit) {
    // remember with no keys reads PayFlow.lastReceipt only on first composition. A later change to
    // that value is not picked up while this screen stays composed.
    val receipt = remember { PayFlow.lastReceipt }
    val capture = rememberPaperCapture()

    // The modifiers after verticalScroll apply to the scrolled content, so the system-bar insets
    // and the 20dp side padding scroll along with the receipt.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .then(Modifier.padding(horizontal = 20.dp)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        // With no receipt, return@Column ends the Column's content early. Only the empty state,
        // the home button and the spacer are composed.
        if (receipt == null) {
            EmptyState(Icons.Filled.CheckCircle, "رسیدی برای نمایش نیست")
            BrandButton("برگشت به صفحه اصلی", onClick = { PayFlow.clear(); onHome() }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(24.dp)); return@Column
        }

        // A null reference or signature becomes an empty query value, so the URL is always
        // produced.
        val verifyUrl = "${ServerConfig.baseUrl()}/?verify=${receipt.reference ?: ""}&sig=${receipt.sig ?: ""}"

        Icon(Icons.Filled.CheckCircle, null, tint = IxlezaSuccess, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(10.dp))
        Text("پرداخت با موفقیت انجام شد", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(Fmt.jalaliDate(receipt.completedAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))

        // The tamper-evident paper receipt, captured for export.
        PaperCaptureHost(capture) { AntiForgeryReceiptPaper(receipt, receipt.sig) }

        Spacer(Modifier.height(14.dp))
        // The capture handle here is the same one given to PaperCaptureHost, which links these
        // actions to the rendered paper.
        ReceiptExportActions(
            capture = capture,
            reference = receipt.reference ?: "—",
            shareText = remember(verifyUrl) {
                {
                    // The share text is built each time the lambda runs, not during composition.
                    // Entries that end up empty, such as a missing or blank description, are
                    // dropped before the lines are joined with newlines.
                    listOf(
                        "🧾 رسید رسمی پرداخت کارنیلا",
                        "شماره سند: ${receipt.reference ?: "—"}",
                        "پرداخت\u200cکننده: ${receipt.payerName ?: "—"}${receipt.payerCode?.let { " ($it)" } ?: ""}",
                        "دریافت\u200cکننده: ${receipt.payeeName ?: "—"}${receipt.payeeCode?.let { " ($it)" } ?: ""}",
                        "مبلغ: ${Fmt.toman(receipt.amountRial)} تومان",
                        Fmt.tomanWords(receipt.amountRial),
                        receipt.description?.takeIf { it.isNotBlank() }?.let { "توضیحات: $it" }.orEmpty(),
                        "تاریخ: ${Fmt.jalaliDate(receipt.completedAt)}",
                        "",
                        "✅ راستی\u200cآزمایی اصالت (امضای دیجیتال): $verifyUrl",
                    ).filter { it.isNotEmpty() }.joinToString("\n")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            geo = receipt.geo?.let { g ->
                val lat = g.lat?.toDoubleOrNull(); val lng = g.lng?.toDoubleOrNull()
                // Both coordinates must parse as Double, and the exact point (0, 0) counts as no
                // location. For example, "35.7"/"51.4" gives the pair (35.7, 51.4), "0"/"0" gives
                // null, and "0"/"51.4" is kept.
                if (lat != null && lng != null && (lat != 0.0 || lng != 0.0)) lat to lng else null
            },
        )

        Spacer(Modifier.height(12.dp))
        // This is the same clear-then-navigate action as the empty-state button, drawn as the
        // gradient button.
        GradientCta("تمام شد", Icons.Filled.Home, onClick = { PayFlow.clear(); onHome() })
        Spacer(Modifier.height(24.dp))
    }
}

/** Full-width gradient call-to-action button. */
@Composable
private fun GradientCta(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The clip is part of the modifier handed to ixlezaGradient, and clickable is chained onto the
    // modifier that comes back.
    Box(
        ixlezaGradient(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = Color.White, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(label, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}

/** Printable receipt paper with anti-forgery decorations and a verification QR code. */
@Composable
fun AntiForgeryReceiptPaper(receipt: Receipt, sig: String?) {
    // Every text and URL on the paper uses this value, so a missing reference shows as a dash
    // everywhere.
    val ref = receipt.reference ?: "—"
    // The serial is the last six digits of the reference. If the reference has no digits, it is
    // the last six characters instead. For example, "PAY-98-4412375" keeps digits "984412375" and
    // yields "412375", while "ABC" has no digits and yields "ABC".
    val serial = ref.filter { it.isDigit() }.takeLast(6).ifBlank { ref.takeLast(6) }
    // The URL is rebuilt only when ref or sig changes. ServerConfig.baseUrl() is not re-read on
    // other recompositions.
    val verifyUrl = remember(ref, sig) { "${ServerConfig.baseUrl()}/?verify=$ref&sig=${sig ?: ""}" }
    // The QR bitmap is generated again only when verifyUrl changes. A null result is handled below
    // by a text placeholder.
    val qrBitmap = remember(verifyUrl) { Qr.generate(verifyUrl, 400) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp), color = PaperBg, contentColor = PaperInk,
        border = BorderStroke(1.dp, PaperInk.copy(0.25f))
    ) {
        // Children of a Box draw in order, so the watermark and fibers sit beneath the content
        // column.
        Box(contentAlignment = Alignment.TopStart) {
            // Diagonal watermark
            Text(
                "کارنیلا",
                modifier = Modifier.align(Alignment.Center).graphicsLayer { rotationZ = -23f },
                fontSize = 56.sp, fontWeight = FontWeight.ExtraBold, color = PaperInk.copy(0.04f)
            )
            // Subtle security fibers
            Canvas(Modifier.matchParentSize()) {
                // The fibers canvas uses matchParentSize, so it takes the size set by the content
                // column and adds nothing to layout. The guard skips drawing before that size is
                // known.
                val w = size.width; val h = size.height
                if (w <= 0f || h <= 0f) return@Canvas
                // Positions are fractions of the paper size, so the pattern is the same on every
                // render and scales with the paper. For example, left 0.12 on a 300px-wide paper
                // puts the center at x = 36px.
                listOf(
                    Fiber(0.12f, 0.08f, 14f, -28f, PaperTeal),
                    Fiber(0.31f, 0.83f, 18f, 42f, PaperIndigo),
                    Fiber(0.57f, 0.16f, 12f, 15f, PaperIndigo),
                    Fiber(0.74f, 0.71f, 20f, -60f, PaperTeal),
                    Fiber(0.23f, 0.52f, 9f, 80f, PaperTeal),
                    Fiber(0.86f, 0.33f, 16f, -12f, PaperIndigo),
                    Fiber(0.45f, 0.94f, 11f, 55f, PaperTeal),
                ).forEach { f ->
                    val cx = f.left * w; val cy = f.top * h; val half = f.lenDp.dp.toPx() / 2f
                    // Each fiber is a horizontal line centered on (cx, cy) and then rotated by rot
                    // degrees around that same center. Its length is lenDp converted to pixels and
                    // split evenly on both sides.
                    val pivot = Offset(cx, cy)
                    rotate(f.rot, pivot) {
                        drawLine(f.color.copy(alpha = 0.16f), Offset(cx - half, cy), Offset(cx + half, cy), strokeWidth = 1.dp.toPx())
                    }
                }
            }

            // The paper is stacked as a top band, the padded body, and then the same band flipped
            // for the bottom edge.
            Column(horizontalAlignment = Alignment.Start) {
                GuillocheBand(flipped = false)

                Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                    // ── Masthead ──
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // weight(1f) gives the masthead all the width left over after the serial
                        // chip.
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("کارنیلا", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = PaperInk)
                                Spacer(Modifier.width(3.dp))
                                Box(Modifier.size(5.dp).clip(CircleShape).background(PaperTeal)); Spacer(Modifier.width(2.dp)); Box(Modifier.size(5.dp).clip(CircleShape).background(PaperIndigo))
                            }
                            Spacer(Modifier.height(3.dp))
                            Text("رسید رسمی پرداخت", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = PaperInk.copy(0.85f))
                            Ltr { Text("WALLET", fontSize = 8.sp, color = PaperInk.copy(0.5f)) }
                        }

                        // ── Serial chip ──
                        Surface(shape = RoundedCornerShape(6.dp), color = Color.White.copy(0.7f), border = BorderStroke(1.dp, PaperInk.copy(0.2f))) {
                            Text(
                                serial,
                                Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                color = PaperInk
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // ── Main panel with a rotated "paid" stamp (-9°) ──
                    Box(contentAlignment = Alignment.TopStart) {
                        // The stamp is added after this panel in the same Box, so it draws on top
                        // of the panel.
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color.White.copy(0.6f),
                            border = BorderStroke(1.dp, PaperInk.copy(0.15f)),
                        ) {
                            // The amount lines are aligned to End, the side opposite the stamp
                            // placed at TopStart, so the stamp does not cover them.
                            Column(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalAlignment = Alignment.End
                            ) {
                                Text("مبلغ", fontSize = 9.sp, color = PaperInk.copy(0.55f))
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    "${Fmt.toman(receipt.amountRial)} تومان",
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = PaperInk
                                )
                                Text(Fmt.tomanWords(receipt.amountRial), fontSize = 10.sp, color = PaperInk.copy(0.7f))
                            }
                        }

                        // A rotation in graphicsLayer changes only drawing, not layout. The tilted
                        // stamp therefore neither pushes nor resizes the panel under it.
                        Box(Modifier.align(Alignment.TopStart).padding(start = 10.dp).graphicsLayer { rotationZ = -9f }) {
                            Surface(
                                shape = RoundedCornerShape(5.dp),
                                color = Color(0xFFECFDF5).copy(0.65f),
                                border = BorderStroke(2.5.dp, StampGreen),
                                content = {
                                    Column(
                                        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            "✓ پرداخت شده",
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            color = StampGreen
                                        )
                                    }
                                }
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // ── Parties visual flow ──
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The payer and payee cards split the remaining width equally around the
                        // fixed 24dp arrow chip.
                        PartyCard("پرداخت\u200cکننده", receipt.payerName, receipt.payerCode, PaperIndigo, Modifier.weight(1f))
                        // Arrow chip between the two party cards
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(Color(0xFFECFDF5)).border(1.dp, PaperInk.copy(0.15f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.ArrowBack, null, tint = StampGreen, modifier = Modifier.size(14.dp))
                        }
                        PartyCard("دریافت\u200cکننده", receipt.payeeName, receipt.payeeCode, PaperTeal, Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(12.dp))

                    // ── Details grid ──
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The details form two rows of two equal-width fields. The reference is
                        // shown monospaced and left-to-right.
                        PaperField("شماره سند", ref, modifier = Modifier.weight(1f), mono = true)
                        PaperField("نوع تراکنش", TxnUi.railLabel(receipt.rail), modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PaperField("تاریخ و ساعت", Fmt.jalaliDate(receipt.completedAt), modifier = Modifier.weight(1f))
                        PaperField("تاریخ به حروف", Fmt.jalaliWords(receipt.completedAt), modifier = Modifier.weight(1f))
                    }

                    // The notes box is composed only when the description is neither null nor
                    // blank.
                    receipt.description?.takeIf { it.isNotBlank() }?.let { note ->
                        Spacer(Modifier.height(10.dp))
                        Surface(shape = RoundedCornerShape(8.dp), color = Color.White.copy(0.55f), border = BorderStroke(1.dp, PaperInk.copy(0.15f))) {
                            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalAlignment = Alignment.Start) {
                                Text("توضیحات", fontSize = 9.sp, color = PaperInk.copy(0.55f))
                                Spacer(Modifier.height(2.dp))
                                Text(note, fontSize = 10.sp, color = PaperInk, lineHeight = 14.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // ── Dashed separator with three dots ──
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The two dashed lines share the width left over by the three dots, which
                        // keeps the dots centered.
                        DashedLine(Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Box(Modifier.size(3.dp).clip(CircleShape).background(PaperTeal))
                            Box(Modifier.size(3.dp).clip(CircleShape).background(PaperInk.copy(0.4f)))
                            Box(Modifier.size(3.dp).clip(CircleShape).background(PaperIndigo))
                        }
                        DashedLine(Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(12.dp))

                    // ── Verification block (QR + barcode) ──
                    Surface(shape = RoundedCornerShape(8.dp), color = Color.White.copy(0.6f), border = BorderStroke(1.dp, PaperInk.copy(0.15f))) {
                        Row(
                            Modifier.fillMaxWidth().padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // padding comes after background, so the white fill reaches 3dp beyond
                            // the QR image on every side.
                            Box(Modifier.size(78.dp).clip(RoundedCornerShape(4.dp)).background(Color.White).padding(3.dp)) {
                                // If QR generation returned null, the text "QR" is shown in the
                                // same 78dp box.
                                if (qrBitmap != null) Image(qrBitmap.asImageBitmap(), "QR", modifier = Modifier.fillMaxSize())
                                else Text("QR", Modifier.align(Alignment.Center), fontSize = 10.sp, color = PaperInk.copy(0.5f))
                            }
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text("شناسه راستی\u200cآزمایی", fontSize = 9.sp, color = PaperInk.copy(0.55f))
                                Spacer(Modifier.height(2.dp))
                                Ltr { Text(ref, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = PaperInk, fontFamily = FontFamily.Monospace) }
                                // Only characters the barcode table can encode are drawn, so the
                                // bars may cover fewer characters than the printed reference above
                                // them.
                                Code39Barcode(ref)
                                // This modifier is applied before DashedLine's own height(1.dp),
                                // so the 3dp vertical padding is added around the 1dp line.
                                DashedLine(Modifier.fillMaxWidth().padding(vertical = 3.dp))
                                Ltr {
                                    // isNullOrBlank smart-casts sig to non-null in the true
                                    // branch. Only the first 20 characters are shown, followed by
                                    // an ellipsis.
                                    Text(
                                        if (!sig.isNullOrBlank()) "SIG · ${sig.take(20)}…" else "PAYMENT RECORD",
                                        fontSize = 8.sp,
                                        color = PaperTeal,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Text("صحت سند را با اسکن QR تأیید کنید", fontSize = 8.sp, color = PaperInk.copy(0.5f))
                            }
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    Ltr {
                        Text(
                            "ELECTRONIC PAYMENT RECEIPT",
                            Modifier.fillMaxWidth(),
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace,
                            color = PaperInk.copy(0.45f),
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(Modifier.height(6.dp))

                    // ── Official Seal ──
                    Surface(shape = RoundedCornerShape(6.dp), color = PaperInk.copy(0.035f)) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Dashed circular ring with logo
                            Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                                // Dashed circular ring (drawn via Canvas)
                                Canvas(Modifier.fillMaxSize()) {
                                    // The radius is reduced by 2dp so the centered 1.2dp stroke
                                    // stays inside the 56dp box. For example, the radius becomes
                                    // 28 − 2 = 26dp and the stroke's outer edge sits at 26.6dp.
                                    // The dash pattern is 4dp on and 2dp off.
                                    drawCircle(
                                        color = PaperInk.copy(0.25f),
                                        radius = (size.minDimension / 2f) - 2.dp.toPx(),
                                        style = Stroke(
                                            width = 1.2.dp.toPx(),
                                            pathEffect = PathEffect.dashPathEffect(
                                                floatArrayOf(4.dp.toPx(), 2.dp.toPx())
                                            )
                                        )
                                    )
                                }
                                // Icon applies the tint to the whole painter, so the logo is drawn
                                // in faded ink color rather than its own colors.
                                Icon(
                                    painter = painterResource(id = ir.ixleza.wallet.R.drawable.karnilaa_logo),
                                    contentDescription = "Logo",
                                    modifier = Modifier.size(44.dp),
                                    tint = PaperInk.copy(0.45f),
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    Text(
                        "صادرشده توسط کارنیلا · سیستم پرداخت الکترونیک · این سند به\u200cصورت رمزنگاری\u200cشده ثبت شده است",
                        Modifier.fillMaxWidth(),
                        fontSize = 9.sp,
                        color = PaperInk.copy(0.5f),
                        textAlign = TextAlign.Center
                    )
                }

                // The flipped band mirrors the top band vertically to close the paper's bottom
                // edge.
                GuillocheBand(flipped = true)
            }
        }
    }
}

/**
 * A null name shows a dash and is cut to one line with an ellipsis. The code line appears only
 * when the code is neither null nor blank.
 */
@Composable
private fun PartyCard(label: String, name: String?, code: String?, dot: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.White.copy(0.55f),
        border = BorderStroke(1.dp, PaperInk.copy(0.15f))
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.width(4.dp))
                Text(label, fontSize = 9.sp, color = PaperInk.copy(0.55f))
            }
            Spacer(Modifier.height(2.dp))
            Text(
                name ?: "—",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = PaperInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (!code.isNullOrBlank()) {
                Ltr { Text(code, fontSize = 9.sp, fontFamily = FontFamily.Monospace, color = PaperInk.copy(0.6f)) }
            }
        }
    }
}

/**
 * Values with mono set are drawn bold, monospaced and left-to-right. Other values keep the
 * inherited direction and use medium weight.
 */
@Composable
private fun PaperField(label: String, value: String, modifier: Modifier = Modifier, mono: Boolean = false) {
    Column(modifier) {
        Text(label, fontSize = 9.sp, color = PaperInk.copy(0.55f))
        Spacer(Modifier.height(2.dp))
        if (mono) {
            Ltr {
                Text(value, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = PaperInk)
            }
        } else {
            Text(value, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, color = PaperInk)
        }
    }
}

/** Dark band of overlapping sine waves; flipped vertically for the bottom edge. */
@Composable
private fun GuillocheBand(flipped: Boolean) {
    // With flipped set, scaleY = -1 mirrors the drawing about the layer's vertical center, which
    // is its default transform origin.
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(26.dp)
            .graphicsLayer { if (flipped) scaleY = -1f }
    ) {
        // The dark fill is drawn before the width guard, so the band still shows as a solid strip
        // if no waves are drawn.
        drawRect(PaperDark)
        val waves = listOf(
            Wave(7f, 0f, PaperTeal, 0.55f, 1.3f),
            Wave(5f, 1.6f, PaperIndigo, 0.4f, 1.3f),
            Wave(8f, 3.4f, PaperTeal, 0.28f, 1.3f),
            Wave(4f, 5.1f, PaperDark, 0.22f, 0.9f),
        )
        val w = size.width; val h = size.height
        // The guard prevents dividing by zero in x / w below.
        if (w <= 0f) return@Canvas
        // The curve is sampled every 3dp. The path therefore ends at the last sample that does not
        // exceed w, which may fall short of the right edge.
        val step = 3.dp.toPx()
        for (wave in waves) {
            val amp = wave.ampDp.dp.toPx()
            val path = Path()
            val mid = h / 2f
            path.moveTo(0f, mid)
            var x = 0f
            while (x <= w) {
                // Across the full width the angle runs through 9π, which is four and a half
                // periods, shifted by phase and scaled by amp around the center line. For example,
                // with phase 0 at x = w/2 the angle is 4.5π, its sine is 1, and the point lies amp
                // below mid.
                path.lineTo(x, sin(x / w * PI.toFloat() * 9f + wave.phase) * amp + mid)
                x += step
            }
            // Each wave is stroked with its own alpha and its stroke width converted from dp.
            drawPath(path, wave.color.copy(alpha = wave.alpha), style = Stroke(wave.strokeDp.dp.toPx()))
        }
    }
}

@Composable
private fun DashedLine(modifier: Modifier = Modifier) {
    // The line is drawn through the vertical middle of a 1dp-high canvas, with 5dp dashes and 4dp
    // gaps, across the full width.
    Canvas(modifier.height(1.dp)) {
        drawLine(
            PaperInk.copy(0.25f),
            Offset(0f, size.height / 2f),
            Offset(size.width, size.height / 2f),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))
        )
    }
}

@Composable
private fun Code39Barcode(s: String, modifier: Modifier = Modifier) {
    // Start/stop '*' around the characters Code 39 can encode.
    val chars = buildString {
        // Input is uppercased with Locale.ROOT so the case mapping does not depend on the device
        // locale. Characters missing from the table are dropped. For example, "pay_12" becomes
        // "*PAY12*".
        append('*')
        for (c in s.uppercase(Locale.ROOT)) if (Code39Table.containsKey(c)) append(c)
        append('*')
    }.toList()
    // These are relative widths, not pixels. They are scaled later so the whole barcode fills the
    // canvas width.
    val gap = 2f
    val wide = 5f
    val narrow = 2f
    Canvas(modifier.fillMaxWidth().height(34.dp)) {
        // The first pass adds up every element width plus one gap per character, giving the
        // barcode's total width in units.
        var units = 0f
        for (c in chars) {
            val pattern = Code39Table[c] ?: continue
            for (p in pattern) units += if (p == 'w') wide else narrow
            units += gap
        }
        if (units <= 0f) return@Canvas
        // One unit is the canvas width divided by the total, so longer references produce thinner
        // bars. For example, 200 units on 400px gives 2px per unit, so wide elements are 10px and
        // narrow elements and gaps are 4px.
        val unit = size.width / units
        var x = 0f
        for (c in chars) {
            val pattern = Code39Table[c] ?: continue
            pattern.forEachIndexed { i, p ->
                val barWidth = (if (p == 'w') wide else narrow) * unit
                // Even elements are bars, odd ones are spaces.
                if (i % 2 == 0) drawRect(PaperDark, Offset(x, 0f), Size(barWidth, size.height))
                // x advances after spaces as well as bars, so space elements leave blank width.
                x += barWidth
            }
            // The inter-character gap follows every character, including the final stop character,
            // which matches the first pass.
            x += gap * unit
        }
    }
}

/** Forces left-to-right layout for Latin text and codes inside the RTL screen. */
@Composable
private fun Ltr(content: @Composable () -> Unit) {
    // The direction override reaches only the content inside this provider. Surrounding layout
    // keeps its own direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { content() }
}
