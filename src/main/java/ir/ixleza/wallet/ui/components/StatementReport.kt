package ir.ixleza.wallet.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import ir.ixleza.wallet.data.StatementAccount
import ir.ixleza.wallet.data.StatementReportData
import ir.ixleza.wallet.data.StatementRules
import ir.ixleza.wallet.data.StatementTxn
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.TxnUi
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.sin

/**
 * گزارش رسمی تراکنش‌های حساب — خروجی PDF روی Canvas اندروید.
 *  - هر تراکنش یک ردیف؛ مبلغ بسته به جهت ردیف در ستون بستانکار یا بدهکار می‌آید.
 *  - ۱۳ ردیف در صفحهٔ اول و ۲۰ ردیف در صفحه‌های بعد؛ سربرگ کامل فقط در صفحهٔ اول
 *    و در برگه‌های بعد یک سربرگ باریک.
 *  - بعد از آخرین ردیف: بستهٔ خلاصه + بارکد Code 39؛ اگر جا نباشد در صفحهٔ جدا.
 */
object StatementReport {

    // ابعاد بر حسب واحد بوم ۷۹۴×۱۱۲۳
    private const val P1_HEAD_H = 386
    private const val MINI_HEAD_H = 90
    private const val THEAD_H = 40
    private const val ROW_H = 46
    private const val PAGE1_ROWS = 13
    private const val MID_ROWS = 20
    private const val CLOSE_H = 210
    /**
     * Rows that still leave room for the closing block on page one, whose header ends at 26 + 14 +
     * 386 = 426: (1123 - 426 - 40 - 210 - 44) / 46 = 403 / 46, which integer division truncates to 8.
     */
    private const val P1_CLOSE_ROWS = (1123 - 26 - 14 - P1_HEAD_H - THEAD_H - CLOSE_H - 44) / ROW_H // 8
    private const val MID_CLOSE_ROWS = 15
    private const val FOOT_H = 44

    val PAGE_W = 794f
    val PAGE_H = 1123f
    private const val GUILLOCHE_H = 26

    private const val INK = 0xFF022C22.toInt()
    private const val DARK = 0xFF052E2B.toInt()
    private const val TEAL = 0xFF00A693.toInt()
    private const val INDIGO = 0xFF4A5FC1.toInt()
    private const val EMERALD700 = 0xFF047857.toInt()
    private const val EMERALD50 = 0xFFECFDF5.toInt()
    private const val AMBER = 0xFFD97706.toInt()
    private const val ROSE = 0xFFE11D48.toInt()
    private const val BG = 0xFFFDFDF9.toInt()
    private const val RLM = "\u200F"

    private val INNER_L = 47f
    private const val INNER_R = 747f
    private const val GAP = 2f

    private val colRow = 26f
    private val colDate = 94f
    private val colType = 76f
    private val colCp = 90f
    private val colDebit = 68f
    private val colCredit = 68f
    private val colBal = 78f
    private val colStatus = 46f
    /**
     * The description column takes whatever width remains: 700 - 546 of fixed columns - 16 for
     * eight 2-unit gaps = 138. Its left edge (747 - 294 - 138 = 315) meets the end of the
     * left-hand block exactly.
     */
    private val colDesc = (INNER_R - INNER_L) - (colRow + colDate + colType + colCp + colDebit + colCredit + colBal + colStatus) - 16f

    // ── جهت ردیف: اگر direction روی تراکنش نباشد، از نوع و پیشوند توضیحات تشخیص داده می‌شود.
    private fun isP2pIn(t: StatementTxn) = t.type == "DEPOSIT" && t.description?.startsWith(P2P_IN_PREFIX) == true
    private fun isP2pOut(t: StatementTxn) = t.type == "PAYMENT" && t.description?.startsWith(P2P_OUT_PREFIX) == true
    private fun isFamilyIn(t: StatementTxn) =
        t.description?.startsWith(FAM_IN) == true || t.description?.startsWith(FAM_IN_LEGACY) == true

    private const val P2P_IN_PREFIX = "دریافت انتقال از"
    private const val P2P_OUT_PREFIX = "انتقال به "
    private const val FAM_IN = "افزایش اعتبار از خانواده"
    private const val FAM_IN_LEGACY = "شارژ توسط عزیز"

    /** جهت ردیف: ۱ ورودی، ۱- خروجی، ۰ نامعلوم */
    fun rowDirection(t: StatementTxn): Int {
        // An explicit direction is returned as is, without being clamped to -1, 0 or +1. Inference
        // from type and description is used only when it is null.
        t.direction?.let { return it }
        if (isP2pIn(t)) return +1
        if (isP2pOut(t)) return -1
        // A family top-up counts as incoming only when its description starts with one of the two
        // family prefixes. Every other family top-up counts as outgoing.
        if (t.type == "FAMILY_TOPUP") return if (isFamilyIn(t)) +1 else -1
        if (t.type in listOf("DEPOSIT", "REFERRAL_VOUCHER", "ACHIEVEMENT_REWARD", "ACHIEVEMENT_COUPON", "AD_REFUND")) return +1
        if (t.type in listOf("PAYMENT", "WITHDRAWAL", "AD_SPEND", "SETTLEMENT", "MERCHANT_PURCHASE")) return -1
        return 0
    }

    private fun counterparty(t: StatementTxn): String =
        t.counterpartyCard?.takeIf { it.isNotBlank() }
            ?: if (t.type in listOf("ACHIEVEMENT_COUPON", "ACHIEVEMENT_REWARD", "REFERRAL_VOUCHER", "ACH_FUND_TOPUP"))
                "صندوق جوایز ولترو" else "\u2014"

    fun reportTypeLabel(t: StatementTxn): String =
        if (t.type == "ACHIEVEMENT_COUPON")
            /**
             * Any coupon whose direction is not +1, including 0, is labeled as spending.
             */
            if (rowDirection(t) == 1) "دریافت کوپن دستاورد" else "خرج کوپن دستاورد"
        else TxnUi.label(t.type, t.description)

    /** تاریخ شمسی و ساعت تهران؛ در صورت خطا ۱۶ نویسهٔ اول ورودی */
    fun reportDateTime(iso: String?): String {
        // A null or unparseable time falls into the catch and returns at most the first 16
        // characters, or "" for null.
        return try {
            val z = Instant.parse(iso).atZone(ZoneId.of("Asia/Tehran"))
            "${Fmt.jalaliNumeric(iso)}، ${Fmt.fa(String.format("%02d:%02d", z.hour, z.minute))}"
        } catch (_: Exception) { (iso ?: "").take(16) }
    }

    /**
     * The amount is treated as rials and integer-divided into toman, so "12345" becomes 1234. A
     * null or unparseable amount becomes 0.
     */
    private fun toman(rial: String?): Long = (rial?.toLongOrNull() ?: 0L) / 10

    // ── مدل داده
    class WalkRow(val t: StatementTxn, val no: Int, val balance: Long)

    class Job(
        val role: String,
        val account: StatementAccount,
        val rows: List<StatementTxn>,
        val rangeLabel: String,
        val generatedAt: String,
        val serial: String,
        val openingBalance: Long,
        @Suppress("unused") val rules: StatementRules?,
    ) {
        val isMerchant = role == "MERCHANT"
        val inSum: Long; val outSum: Long; val completed: Int; val closingBalance: Long
        val closingFits: Boolean
        val pages: List<List<WalkRow>>

        init {
            var ix = 0; var inx = 0L; var out = 0L; var comp = 0; var bal = openingBalance
            val walked = ArrayList<WalkRow>(rows.size)
            for (t in rows) {
                ix++
                if (t.status == "COMPLETED") {
                    comp++
                    val d = rowDirection(t); val a = toman(t.amount)
                    when (d) { -1 -> out += a; +1 -> inx += a; else -> {} }
                    // Only COMPLETED rows move the balance and the sums. Pending and failed rows
                    // still get a row number and repeat the balance carried so far. A completed
                    // row with direction 0 counts toward completed but changes no money.
                    bal += d * a
                }
                walked.add(WalkRow(t, ix, bal))
            }
            inSum = inx; outSum = out; completed = comp; closingBalance = bal
            val pageList = ArrayList<List<WalkRow>>()
            var off = 0
            var first = true
            while (off < walked.size) {
                val n = minOf(if (first) PAGE1_ROWS else MID_ROWS, walked.size - off)
                pageList.add(walked.subList(off, off + n))
                off += n; first = false
            }
            // A report with no rows still gets one empty page for the empty-table message and the
            // closing.
            if (pageList.isEmpty()) pageList.add(emptyList())
            // The closing block must follow the last row on the same page. A one-page report
            // allows 8 rows, a multi-page one allows 15. For example, 11 rows give one page of 11,
            // which is more than 8, so a second empty page holds the closing and totalPages
            // becomes 2. With 35 rows the pages are 13 + 20 + 2, and the last 2 fit.
            val cap = if (pageList.size == 1) P1_CLOSE_ROWS else MID_CLOSE_ROWS
            closingFits = pageList.last().size <= cap
            if (!closingFits) pageList.add(emptyList())
            pages = pageList
        }
        val totalPages get() = pages.size
    }

    /** ساخت کار گزارش: شمارهٔ سری، برچسب بازه و ردیف‌های مرتب‌شده */
    fun buildJob(data: StatementReportData): Job {
        val zone = ZoneId.of("Asia/Tehran")
        val z = try { Instant.parse(data.generatedAt).atZone(zone) } catch (_: Exception) { null }
        // The serial is built from generatedAt in Tehran time, to the second. Two reports from the
        // same second get the same serial, and so the same file name. An unparseable time gives
        // the all-zero form.
        val runId = z?.let { "RPT-%02d%02d%02d-%02d%02d%02d".format(it.year % 100, it.monthValue, it.dayOfMonth, it.hour, it.minute, it.second) } ?: "RPT-000000-000000"
        val rangeLabel = data.range.let { r ->
            if (r.from != null && r.to != null)
                "از ${Fmt.jalaliNumeric(r.from)} تا ${Fmt.jalaliNumeric(r.to)}" else "تمام تراکنش\u200cهای ثبت\u200cشده"
        }
        // مرتب صعودی بر اساس زمان ثبت؛ زمان نامعتبر مثل EPOCH
        val rows = data.transactions.sortedBy { try { Instant.parse(it.createdAt) } catch (_: Exception) { Instant.EPOCH } }
        // The sort is stable, so rows with equal or unparseable times keep their input order.
        // Unparseable times sort first as EPOCH.
        return Job(data.role, data.account, rows, rangeLabel, data.generatedAt, runId, toman(data.range.openingBalance ?: "0"), data.rules)
    }

    fun fileName(serial: String, ext: String): String {
        // Everything outside letters, digits, dot, underscore and hyphen is stripped, so "a/b c"
        // becomes "abc". An empty result falls back to "report".
        val safe = serial.replace(Regex("[^0-9A-Za-z._-]"), "").ifEmpty { "report" }
        return "Veltro-Report-$safe.$ext"
    }

    // ── رندر
    private fun tp(size: Float, bold: Boolean = false, mono: Boolean = false, color: Int = INK, alpha: Float = 1f): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = when { mono -> Typeface.MONOSPACE; bold -> Typeface.DEFAULT_BOLD; else -> Typeface.DEFAULT }
            // An alpha below 1 replaces the colour's own alpha rather than multiplying it. For
            // example, 0.045 becomes 11 of 255.
            this.color = if (alpha >= 1f) color else Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }

    private enum class Align { START, CENTER, END }

    private fun line(text: String, paint: TextPaint, width: Float, a: Align): StaticLayout {
        // The leading right-to-left mark makes each layout's paragraph direction right-to-left,
        // even for all-Latin text such as the serial. ALIGN_NORMAL (START) therefore hugs the
        // right edge and ALIGN_OPPOSITE (END) the left edge. Ellipsizing happens before the mark
        // is added, so the mark does not count against the width.
        val safe = RLM + TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END)
        // StaticLayout needs a positive width, so tiny or zero widths are raised to 1.
        val w = ceil(width).toInt().coerceAtLeast(1)
        val la = when (a) { Align.START -> Layout.Alignment.ALIGN_NORMAL; Align.CENTER -> Layout.Alignment.ALIGN_CENTER; Align.END -> Layout.Alignment.ALIGN_OPPOSITE }
        return StaticLayout.Builder.obtain(safe, 0, safe.length, paint, w)
            .setAlignment(la).setIncludePad(false).setLineSpacing(0f, 1f).setMaxLines(1)
            .setEllipsize(TextUtils.TruncateAt.END).build()
    }

    private fun para(text: String, paint: TextPaint, width: Float): StaticLayout {
        val safe = RLM + text
        return StaticLayout.Builder.obtain(safe, 0, safe.length, paint, ceil(width).toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(0f, 1.1f).build()
    }

    private fun StaticLayout.draw(c: Canvas, left: Float, cy: Float) {
        // The layout is centered vertically on cy; drawTop below uses top as its top edge instead.
        c.save(); c.translate(left, cy - height / 2f); this.draw(c); c.restore()
    }
    private fun StaticLayout.drawTop(c: Canvas, left: Float, top: Float) { c.save(); c.translate(left, top); this.draw(c); c.restore() }

    // ── PDF: بوم ۷۹۴×۱۱۲۳ به صفحهٔ A4 (۵۹۵×۸۴۲ پوینت) مقیاس می‌شود
    suspend fun generatePdfFile(
        context: Context,
        job: Job,
        onProgress: (rendered: Int, total: Int) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        val pdf = PdfDocument()
        try {
        for (i in 0 until job.totalPages) {
            // This runs on the IO dispatcher, so the callback is not on the main thread. It fires
            // as (i, total) before a page and (i + 1, total) after it.
            onProgress(i, job.totalPages)
            val info = PdfDocument.PageInfo.Builder(595, 842, i + 1).create()
            val page = pdf.startPage(info)
            page.canvas.save()
            // These factors are 595/794 horizontally and 842/1123 vertically. They map the
            // 794×1123 drawing units onto an A4 page in points. The save/restore pair keeps the
            // scale from leaking past this page.
            page.canvas.scale(0.7493703f, 0.7497774f)
            drawPage(page.canvas, job, i)
            page.canvas.restore()
            pdf.finishPage(page)
            onProgress(i + 1, job.totalPages)
        }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, fileName(job.serial, "pdf"))
        file.outputStream().use { pdf.writeTo(it) }
        file
        } finally {
            // The document is closed even when drawing or writing throws. A file with the same
            // name in exports is overwritten.
            pdf.close()
        }
    }

    internal fun drawPage(c: Canvas, job: Job, pi: Int) {
        val isLast = pi == job.totalPages - 1
        // Only the extra empty page appended when the closing did not fit has this set. Skipping
        // the table there also stops the "no transactions" message from appearing on a report that
        // has rows.
        val closeAlone = isLast && !job.closingFits
        val pageRows = job.pages[pi]

        // The background is painted first; everything after it draws on top.
        c.drawRect(0f, 0f, PAGE_W, PAGE_H, Paint().apply { color = BG })
        // حاشیهٔ صفحه + واترمارک مورب
        c.drawRect(0.5f, 0.5f, PAGE_W - 0.5f, PAGE_H - 0.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(64, Color.red(INK), Color.green(INK), Color.blue(INK))
        })
        val wm = line("ولترو", tp(86f, bold = true, alpha = 0.045f), 460f, Align.CENTER)
        // The layout is 460 wide, so a left edge of center - 230 centers it before the -23°
        // rotation about the page center.
        c.save(); c.rotate(-23f, PAGE_W / 2f, PAGE_H / 2f); wm.draw(c, PAGE_W / 2f - 230f, PAGE_H / 2f); c.restore()
        // جرقه‌های رنگی ثابت (بدون random در تولید)
        val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f }
        for ((sx, sy, sc) in listOf(
            Triple(0.12f, 0.08f, TEAL), Triple(0.31f, 0.83f, INDIGO), Triple(0.57f, 0.16f, INDIGO),
            Triple(0.74f, 0.71f, TEAL), Triple(0.18f, 0.55f, TEAL), Triple(0.88f, 0.30f, INDIGO),
        )) {
            // The positions and angles are fixed, so every render is identical. The first spark
            // sits at (95.28, 89.84) with an angle of 0.12·360 + 0.08·90 = 50.4°, drawn as a
            // 16-unit stroke.
            val x = PAGE_W * sx; val y = PAGE_H * sy; val a = Math.toRadians((sx * 360 + sy * 90).toDouble())
            val dx = Math.cos(a).toFloat() * 8f; val dy = 8f * Math.sin(a).toFloat()
            sparkPaint.color = Color.argb(40, Color.red(sc), Color.green(sc), Color.blue(sc))
            c.drawLine(x - dx, y - dy, x + dx, y + dy, sparkPaint)
        }

        drawGuilloche(c)

        // Both headers return the y where the table, or the closing block on a closing-only page,
        // begins.
        var yCursor = if (pi == 0) drawPageOneHeader(c, job, GUILLOCHE_H.toFloat())
        else drawMiniHeader(c, job, GUILLOCHE_H.toFloat())

        if (!closeAlone) {
            if (pageRows.isEmpty()) {
                // گزارش خالی: پیام در میانهٔ صفحه به‌جای جدول
                val empty = line("در این بازه تراکنشی ثبت نشده است.", tp(11f, bold = true, alpha = 0.6f), 500f, Align.CENTER)
                empty.draw(c, (PAGE_W - 500f) / 2f, yCursor + 60f)
                yCursor += 100f
            } else {
                yCursor = drawTableHead(c, yCursor + 4f)
                // The zebra shading restarts on every page, so the second row of each page is
                // always shaded.
                for ((i, r) in pageRows.withIndex()) yCursor = drawTableRow(c, r, yCursor, i % 2 == 1)
            }
        }
        if (isLast) drawClosing(c, job, yCursor + 12f)

        drawFoot(c, job, pi + 1)
    }

    // ── گیلوش (نوار موجی سراسر عرض بالای صفحه)
    private fun drawGuilloche(c: Canvas) {
        c.drawRect(0f, 0f, PAGE_W, GUILLOCHE_H.toFloat(), Paint().apply { color = DARK })
        data class Wave(val amp: Float, val phase: Float, val color: Int, val alpha: Float, val stroke: Float)
        for (w in listOf(
            Wave(7f, 0f, TEAL, 0.55f, 1.3f), Wave(5f, 1.6f, INDIGO, 0.40f, 1.3f),
            Wave(8f, 3.4f, TEAL, 0.28f, 1.3f), Wave(4f, 5.1f, DARK, 0.22f, 0.9f),
        )) {
            val path = Path(); var x = 0f
            path.moveTo(0f, GUILLOCHE_H / 2f)
            while (x <= PAGE_W) {
                // 9π across the width gives 4.5 full waves, sampled every 3 units. Amplitudes of 8
                // or less keep each wave inside the 26-unit band around y = 13.
                path.lineTo(x, w.amp * sin(x / PAGE_W * Math.PI.toFloat() * 9f + w.phase) + GUILLOCHE_H / 2f); x += 3f
            }
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = w.stroke
                color = Color.argb((w.alpha * 255).toInt(), Color.red(w.color), Color.green(w.color), Color.blue(w.color))
            })
        }
    }

    // ── جدول (راست‌به‌چپ؛ ستون‌ها از راست لنگر می‌خورند)
    private fun colR(w: Float, right: Float): FloatArray {
        val l = right - w
        return floatArrayOf(l, right)
    }

    private fun drawTableHead(c: Canvas, top: Float): Float {
        c.drawRoundRect(INNER_L, top, INNER_R, top + THEAD_H - 8f, 6f, 6f, Paint().apply { color = INK })
        val p = tp(8.5f, bold = true, color = EMERALD50)
        val cy = top + (THEAD_H - 8f) / 2f
        var r = INNER_R
        for ((w, t) in listOf(colRow to "ردیف", colDate to "تاریخ و ساعت", colType to "نوع", colCp to "طرف مقابل")) {
            val b = colR(w, r); line(t, p, w, Align.START).draw(c, b[0], cy); r = b[0] - GAP
        }
        // توضیحات: ستون پهن بعد از «طرف مقابل»
        val dAnchor = r; val b3 = floatArrayOf(dAnchor - colDesc, dAnchor); line("توضیحات", p, colDesc, Align.START).draw(c, b3[0], cy)
        // Status, balance, credit and debit are laid out left to right from INNER_L. drawTableRow
        // must repeat the same x offsets, 47, 95, 175 and 245.
        var lr = INNER_L
        for ((w, t) in listOf(colStatus to "وضعیت", colBal to "مانده", colCredit to "بستانکار", colDebit to "بدهکار")) {
            line(t, p, w, Align.CENTER).draw(c, lr, cy); lr += w + GAP
        }
        return top + THEAD_H - 8f
    }

    private fun drawTableRow(c: Canvas, row: WalkRow, top: Float, zebra: Boolean): Float {
        val t = row.t; val d = rowDirection(t); val amt = Fmt.group(toman(t.amount))
        val ok = t.status == "COMPLETED"; val pend = !ok
        if (zebra) c.drawRect(INNER_L, top, INNER_R, top + ROW_H,
            Paint().apply { color = Color.argb(115, 255, 255, 255) })
        val cy = top + ROW_H / 2f; val a = if (pend) 0.45f else 1f
        tp(9f, alpha = 0.6f * a).let { line(Fmt.fa(row.no), it, colRow, Align.START).draw(c, colR(colRow, INNER_R)[0], cy) }
        var right = colR(colRow, INNER_R)[0] - GAP
        tp(9f, bold = true, alpha = a).let { line(reportDateTime(t.createdAt), it, colDate, Align.START).draw(c, colR(colDate, right)[0], cy) }; right = colR(colDate, right)[0] - GAP
        tp(9f, bold = true, alpha = a).let { line(reportTypeLabel(t), it, colType, Align.START).draw(c, colR(colType, right)[0], cy) }; right = colR(colType, right)[0] - GAP
        tp(8.5f, bold = true, alpha = a).let { line(counterparty(t), it, colCp, Align.START).draw(c, colR(colCp, right)[0], cy) }; right = colR(colCp, right)[0] - GAP
        run {
            val dp = tp(9f, bold = true, alpha = 0.85f * a)
            val txt = t.description ?: "\u2014"
            line(txt, dp, colDesc, Align.START).draw(c, right - colDesc, cy)
        }
        tp(8.5f, bold = true, alpha = if (ok) 1f else 0.8f, color = when (t.status) {
            "FAILED" -> ROSE; "COMPLETED" -> EMERALD700; "PENDING" -> AMBER; else -> INK
        }).let { line(TxnUi.statusLabel(t.status), it, colStatus, Align.CENTER).draw(c, INNER_L, cy) }
        // A negative value is drawn as a U+2212 minus sign followed by the grouped absolute value.
        // The closing block uses the same form.
        line((if (row.balance < 0) "\u2212" else "") + Fmt.group(kotlin.math.abs(row.balance)), tp(9f, bold = true, alpha = a), colBal, Align.CENTER).draw(c, INNER_L + colStatus + GAP, cy)
        // The amount appears under credit only for direction +1 and under debit only for -1. Rows
        // with direction 0 show just the balance. Non-completed rows are faded, and the amount
        // they show is not in their balance.
        line(if (d == 1) amt else "", tp(9f, bold = true, color = if (ok) EMERALD700 else INK, alpha = a), colCredit, Align.CENTER).draw(c, INNER_L + colStatus + GAP + colBal + GAP, cy)
        line(if (d == -1) amt else "", tp(9f, bold = true, alpha = a), colDebit, Align.CENTER).draw(c, INNER_L + colStatus + GAP + colBal + GAP + colCredit + GAP, cy)
        return top + ROW_H
    }

    // ── سربرگ صفحه اول (۳۸۶px)
    private fun drawPageOneHeader(c: Canvas, job: Job, gTop: Float): Float {
        val top = gTop + 14f
        // لوگو سمت راست
        val logo = line("ولترو", tp(20f, bold = true), 300f, Align.START); logo.draw(c, 447f, top + 12f)
        // The logo is START-aligned in a box ending at INNER_R, so its glyph width gives the
        // logo's left edge. The dots sit 4 units left of that edge, 2 units apart.
        val lw = logo.getLineWidth(0)
        // دو نقطهٔ رنگی کنار لوگو
        val dot = Paint(Paint.ANTI_ALIAS_FLAG); dot.color = TEAL
        val logoRight = INNER_R - lw - 4f
        c.drawCircle(logoRight - 3f, top + 12f, 3f, dot); dot.color = INDIGO
        c.drawCircle(logoRight - 6f - 2f - 3f, top + 12f, 3f, dot)
        line(if (job.isMerchant) "گزارش رسمی صورت\u200cحساب پذیرنده" else "گزارش رسمی تراکنش\u200cهای حساب", tp(12f, bold = true, alpha = 0.85f), 340f, Align.START).draw(c, 407f, top + 31f)
        // جعبه سری سند
        val boxL = INNER_L
        c.drawRoundRect(boxL, top, 169f, top + 36f, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(178, 255, 255, 255) })
        c.drawRoundRect(boxL, top, 169f, top + 36f, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(51, Color.red(INK), Color.green(INK), Color.blue(INK)) })
        line("شماره سری سند", tp(8f, alpha = 0.6f), 112f, Align.CENTER).draw(c, boxL + 5f, top + 10f)
        line("\u2116 ${job.serial}", tp(11f, bold = true, mono = true), 118f, Align.END).draw(c, boxL + 3f, top + 25f)

        // جعبهٔ مشخصات: برچسب بالا، مقدار پایین
        val idTop = top + 44f
        c.drawRoundRect(INNER_L, idTop, INNER_R, idTop + 92f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 255, 255, 255) })
        c.drawRoundRect(INNER_L, idTop, INNER_R, idTop + 92f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(38, Color.red(INK), Color.green(INK), Color.blue(INK)) })
        // For a merchant, the store name is used, falling back to the holder name when it is null.
        val holder = if (job.isMerchant) (job.account.storeName ?: job.account.holderName) else job.account.holderName
        drawIdentityCell(c, "نام دارنده حساب", holder, 405f, 330f, idTop + 18f, idTop + 38f, mono = false)
        drawIdentityCell(c, "شماره حساب", job.account.cardNumber ?: "\u2014", 59f, 330f, idTop + 18f, idTop + 38f, mono = true)
        drawIdentityCell(c, "شماره موبایل", job.account.phone ?: "\u2014", 405f, 330f, idTop + 56f, idTop + 76f, mono = false)
        if (job.isMerchant)
            drawIdentityCell(c, "کد پذیرنده", job.account.merchantCode ?: "\u2014", 59f, 330f, idTop + 56f, idTop + 76f, mono = true)
        else
            drawIdentityCell(c, "صادرشده برای", "کیف پول الکترونیکی ولترو", 59f, 330f, idTop + 56f, idTop + 76f, mono = false)

        // نوار بازه/تاریخ/تعداد
        val sumTop = idTop + 8f + 92f
        val sGap = 8f; val total = INNER_R - INNER_L - sGap * 2f
        // The ratios 16:10:7 of 33 split 684 units into about 331.6, 207.3 and 145.1. With the two
        // 8-unit gaps they fill the full inner width.
        val wA = total * 0.4848485f; val wB = total * 0.3030303f; val wC = total * 0.21212122f
        val aRight = INNER_R
        drawStripCell(c, "بازه گزارش", job.rangeLabel, aRight - wA, wA, sumTop, 36f)
        drawStripCell(c, "تاریخ و ساعت صدور", reportDateTime(job.generatedAt), aRight - wA - sGap - wB, wB, sumTop, 36f)
        drawStripCell(c, "تعداد", "${Fmt.fa(job.rows.size)} تراکنش", INNER_L, wC, sumTop, 36f)

        // جمع ورودی و خروجی
        val moTop = sumTop + 44f
        c.drawRoundRect(401f, moTop, INNER_R, moTop + 34f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(204, Color.red(EMERALD50), Color.green(EMERALD50), Color.blue(EMERALD50)) })
        c.drawRoundRect(401f, moTop, INNER_R, moTop + 34f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(64, Color.red(EMERALD700), Color.green(EMERALD700), Color.blue(EMERALD700)) })
        line("جمع ورودی (بستانکار)", tp(9f, bold = true, alpha = 0.75f), 216f, Align.START).draw(c, 411f, moTop + 17f)
        line("${Fmt.group(job.inSum)} تومان", tp(11f, bold = true, color = EMERALD700), 122f, Align.END).draw(c, 411f, moTop + 17f)
        c.drawRoundRect(INNER_L, moTop, 393f, moTop + 34f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(140, 255, 255, 255) })
        c.drawRoundRect(INNER_L, moTop, 393f, moTop + 34f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(38, Color.red(INK), Color.green(INK), Color.blue(INK)) })
        line("جمع خروجی (بدهکار)", tp(9f, bold = true, alpha = 0.75f), 216f, Align.START).draw(c, 57f, moTop + 17f)
        line("${Fmt.group(job.outSum)} تومان", tp(11f, bold = true), 122f, Align.END).draw(c, 57f, moTop + 17f)
        line("مبالغ به تومان و ارقام فارسی است؛ این گزارش فقط تراکنش\u200cهای تأییدشده (${Fmt.fa(job.completed)} مورد) را شامل می\u200cشود و افزایش اعتبار\u0650 در انتظار تأیید، پس از تصویب در آن می\u200cآید.",
            tp(8f, alpha = 0.55f), INNER_R - INNER_L, Align.START).draw(c, INNER_L, moTop + 39f + 6f)
        // The return value is a fixed offset of 426, not the bottom of what was drawn. PAGE1_ROWS
        // and P1_CLOSE_ROWS depend on this height.
        return top + P1_HEAD_H
    }

    private fun drawIdentityCell(c: Canvas, label: String, value: String, x: Float, w: Float, labelY: Float, valueY: Float, mono: Boolean) {
        line(label, tp(8.5f, alpha = 0.55f), w, Align.START).draw(c, x, labelY)
        line(value, tp(if (mono) 11f else 12f, bold = true, mono = mono), w, Align.START).draw(c, x, valueY)
    }

    private fun drawStripCell(c: Canvas, label: String, value: String, x: Float, w: Float, top: Float, h: Float) {
        c.drawRoundRect(x, top, x + w, top + h, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(140, 255, 255, 255) })
        c.drawRoundRect(x, top, x + w, top + h, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(38, Color.red(INK), Color.green(INK), Color.blue(INK)) })
        line(label, tp(8f, alpha = 0.55f), w - 20f, Align.START).draw(c, x + 10f, top + 11f)
        line(value, tp(10.5f, bold = true), w - 20f, Align.START).draw(c, x + 10f, top + 26f)
    }

    // ── سربرگ میانی (۹۰px)
    private fun drawMiniHeader(c: Canvas, job: Job, gTop: Float): Float {
        val top = gTop + 12f
        val logo = line("ولترو", tp(13f, bold = true), 90f, Align.START); logo.draw(c, 657f, top + 9f)
        val lw = logo.getLineWidth(0)
        // The subtitle's right edge is placed against the logo glyphs, so a longer logo pushes it
        // left.
        line("· گزارش رسمی تراکنش\u200cها", tp(9f, bold = true, alpha = 0.7f), 150f, Align.START).draw(c, INNER_R - lw - 150f, top + 9f)
        line("${job.account.holderName} · ${job.rangeLabel}", tp(8.5f, alpha = 0.55f), 520f, Align.START).draw(c, 227f, top + 28f)
        line(job.serial, tp(8f, mono = true, alpha = 0.5f), 180f, Align.END).draw(c, INNER_L, top + 9f)
        return top + MINI_HEAD_H
    }

    // ── بستهٔ خلاصه + بارکد (۲۱۰px)
    private fun drawClosing(c: Canvas, job: Job, top: Float) {
        c.drawRoundRect(INNER_L, top, INNER_R, top + 208f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 255, 255, 255) })
        c.drawRoundRect(INNER_L, top, INNER_R, top + 208f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(38, Color.red(INK), Color.green(INK), Color.blue(INK)) })
        // Three boxes share 664 units less two 8-unit gaps, so each is 216 wide, inset 12 on both sides.
        val g = 8f; val w3 = (664f - g * 2) / 3f
        val boxesRight = 59f + 664f
        fun box(label: String, value: String, x: Float, y: Float, w: Float, emerald: Boolean) {
            c.drawRoundRect(x, y, x + w, y + 36f, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (emerald) Color.argb(178, Color.red(EMERALD50), Color.green(EMERALD50), Color.blue(EMERALD50)) else Color.argb(178, 255, 255, 255) })
            c.drawRoundRect(x, y, x + w, y + 36f, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = if (emerald) Color.argb(64, Color.red(EMERALD700), Color.green(EMERALD700), Color.blue(EMERALD700)) else Color.argb(31, Color.red(INK), Color.green(INK), Color.blue(INK)) })
            line(label, tp(8f, alpha = 0.55f), w - 16f, Align.CENTER).draw(c, x + 8f, y + 11f)
            line(value, tp(13f, bold = true, color = if (emerald) EMERALD700 else INK), w - 16f, Align.CENTER).draw(c, x + 8f, y + 27f)
        }
        val ry = top + 12f
        box("تعداد کل تراکنش\u200cها", Fmt.fa(job.rows.size), boxesRight - w3, ry, w3, false)
        box("جمع ورودی (تومان)", Fmt.group(job.inSum), boxesRight - g - w3 - w3, ry, w3, true)
        box("جمع خروجی (تومان)", Fmt.group(job.outSum), 59f, ry, w3, false)
        val ry2 = ry + 44f
        box("مانده ابتدای دوره (تومان)", (if (job.openingBalance < 0) "\u2212" else "") + Fmt.group(kotlin.math.abs(job.openingBalance)), boxesRight - 328f, ry2, 328f, false)
        box("مانده پایان دوره (تومان)", (if (job.closingBalance >= 0) "" else "\u2212") + Fmt.group(kotlin.math.abs(job.closingBalance)), 59f, ry2, 328f, true)

        // بارکد Code 39 از شمارهٔ سری
        val bcTop = top + 12f + 44f + 46f
        drawCode39(c, job.serial, 59f, bcTop, 664f, 34f)
        line(job.serial, tp(8f, mono = true, alpha = 0.55f), 664f, Align.CENTER).draw(c, 59f, bcTop + 36f)

        // یادداشت امنیتی
        val noteTop = bcTop + 36f + 14f
        val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(9, Color.red(INK), Color.green(INK), Color.blue(INK)) }
        val lay = para("این گزارش توسط سیستم ولترو و بر اساس تراکنش\u200cهای ثبت\u200cشده حساب شما صادر شده است. مبالغ به تومان و تاریخ\u200cها هجری شمسی است. کارکنان ولترو هرگز رمز، رمز دوم یا کد تأیید شما را درخواست نمی\u200cکنند.",
            tp(8.5f, alpha = 0.75f), 634f)
        c.drawRoundRect(INNER_L + 12f, noteTop, INNER_R - 12f, noteTop + lay.height + 12f, 6f, 6f, notePaint)
        line("\u2713", tp(8.5f, bold = true, alpha = 0.75f), 12f, Align.CENTER).draw(c, INNER_L + 20f, noteTop + 6f + lay.height / 2f)
        lay.drawTop(c, INNER_L + 34f, noteTop + 6f)

        // پاورقی
        val fTop = noteTop + lay.height + 12f + 6f
        line("صادرشده توسط ولترو · کیف پول الکترونیکی · تولید خودکار در ${reportDateTime(job.generatedAt)}",
            tp(8f, alpha = 0.5f), 664f, Align.CENTER).draw(c, 59f, fTop + 4f)
    }

    private fun drawFoot(c: Canvas, job: Job, n: Int) {
        // پاورقی: سری، شمارهٔ صفحه و نسخهٔ چاپ
        val top = PAGE_H - FOOT_H.toFloat()
        line(job.serial, tp(8f, mono = true, alpha = 0.5f), 220f, Align.END).draw(c, 40f, top + 12f)
        val pageP = tp(8.5f, alpha = 0.55f)
        val pageL = line("صفحه ${Fmt.fa(n)} از ${Fmt.fa(job.totalPages)}", pageP, 200f, Align.START); pageL.draw(c, 554f, top + 12f)
        // The print label is right-aligned 8 units left of the measured page label, so the two
        // never overlap.
        line("نسخه\u0654 چاپ: \u06f5", tp(8.5f, bold = true, alpha = 0.6f), 120f, Align.START).draw(c, 754f - pageL.getLineWidth(0) - 8f - 120f, top + 12f)
        // نوار ریزنوشت امنیتی
        val micro = tp(3.2f, mono = true, color = EMERALD50, alpha = 0.25f).apply { letterSpacing = 0.18f }
        // The clip limits the microprint to a 6-unit band between x = 40 and 754. The 1400-wide
        // line starts at the left edge and is cut off at the right.
        c.save(); c.clipRect(40f, top + 24f, 754f, top + 30f)
        line(MICROPRINT_TEXT, micro, 1400f, Align.END).draw(c, 40f, top + 27f); c.restore()
    }

    private const val MICROPRINT_TEXT = "VELTRO\u2022SECURE\u2022RECEIPT\u2022ولترو\u2022رسید\u2022امن\u2022VELTRO\u2022SECURE\u2022RECEIPT\u2022ولترو\u2022رسید\u2022امن\u2022VELTRO\u2022SECURE\u2022RECEIPT\u2022ولترو\u2022رسید\u2022امن\u2022VELTRO\u2022SECURE\u2022RECEIPT\u2022ولترو\u2022رسید\u2022امن\u2022VELTRO\u2022SECURE\u2022RECEIPT\u2022ولترو\u2022رسید\u2022امن"

    // ── Code 39 — الگوی عرض میله‌ها و فاصله‌ها (n=باریک، w=پهن)
    private val CODE39: Map<Char, String> = mapOf(
        '0' to "nnnwwnwnn", '1' to "wnnwnnnnw", '2' to "nnwwnnnnw", '3' to "wnwwnnnnn",
        '4' to "nnnwwnnnw", '5' to "wnnwwnnnn", '6' to "nnwwwnnnn", '7' to "nnnwnnwnw",
        '8' to "wnnwnnwnn", '9' to "nnwwnnwnn", 'A' to "wnnnnwnnw", 'B' to "nnwnnwnnw",
        'C' to "wnwnnwnnn", 'D' to "nnnnwwnnw", 'E' to "wnnnwwnnn", 'F' to "nnwnwwnnn",
        'G' to "nnnnnwwnw", 'H' to "wnnnnwwnn", 'I' to "nnwnnwwnn", 'J' to "nnnnwwwnn",
        'K' to "wnnnnnnww", 'L' to "nnwnnnnww", 'M' to "wnwnnnnwn", 'N' to "nnnnwnnww",
        'O' to "wnnnwnnwn", 'P' to "nnwnwnnwn", 'Q' to "nnnnnnwww", 'R' to "wnnnnnwwn",
        'S' to "nnwnnnwwn", 'T' to "nnnnwnwwn", 'U' to "wwnnnnnnw", 'V' to "nwwnnnnnw",
        'W' to "wwwnnnnnn", 'X' to "nwnnwnnnw", 'Y' to "wwnnwnnnn", 'Z' to "nwwnwnnnn",
        '-' to "nwnnnnwnw", '.' to "wwnnnnwnn", ' ' to "nwwnnnwnn", '*' to "nwnnwnwnn")

    private fun drawCode39(c: Canvas, value: String, left: Float, top: Float, width: Float, height: Float) {
        // The value is uppercased and wrapped in '*' start and stop characters. Characters missing
        // from the table are dropped without notice.
        val src = "*" + value.uppercase().filter { it in CODE39 } + "*"
        var total = 0f
        // The first pass counts units so the bars stretch to exactly the given width. Wide
        // elements are 5 units, narrow ones 2, plus 2 after each character, including the last.
        for (ch in src) { val p = CODE39[ch] ?: continue; for (e in p) total += if (e == 'w') 5f else 2f; total += 2f } // فاصلهٔ بین کاراکتر
        if (total <= 0f) return
        val unit = width / total
        val bar = Paint().apply { color = DARK }
        var x = left
        for (ch in src) {
            val p = CODE39[ch] ?: continue
            for ((i, e) in p.withIndex()) {
                val we = if (e == 'w') 5f * unit else 2f * unit
                // Even positions in a pattern are bars and odd positions are spaces; only bars are
                // painted.
                if (i % 2 == 0) c.drawRect(x, top, x + we, top + height, bar)
                x += we
            }
            x += 2f * unit
        }
    }
}
