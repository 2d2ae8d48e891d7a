/*
 * Drives MainActivity against the StubRule server for a user with 24 deposits and one merchant
 * payment, the payment made in setUp through the app's own API client. The tests cover the paged
 * list and its filter, the detail screen's note save and problem report, and the statement export.
 * openAll goes from Home's "view all" link to the list's first page. Two steps bypass the UI. The
 * note save runs as a plain function on the test thread, and the PDF's pages are drawn onto
 * bitmaps since no PDF backend exists here.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.forgetFileProviderRoots
import ir.ixleza.wallet.resumeApiOnMain
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ConfirmBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Txn
import ir.ixleza.wallet.data.TxnDetailData
import ir.ixleza.wallet.ui.screens.noteSaveAction
import androidx.compose.runtime.mutableStateOf
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.components.StatementReport
import java.io.File
import ir.ixleza.wallet.scrollListTo
import ir.ixleza.wallet.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The transaction list, detail and statement export, through MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server
    private val phone = "09121112233"
    /**
     * A getter, so the Application is fetched on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        forgetFileProviderRoots()
        // Granted, so MainActivity asks for nothing and the export's chooser is the next activity.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // 5,000,000 in server units is 500,000 toman, the statement's opening balance asserted at
        // the end.
        server.createUser(phone, "1234", "رضا", "احمدی", balanceRial = 5_000_000)
        // 24 deposits of 1,000 … 24,000 toman, then one payment: 25 rows, two pages of 20.
        for (i in 1..24) server.credit(phone, i * 10_000L, "واریز $i")
        val store = server.createMerchant("کافه آزمون")
        stub.signIn(phone)
        runBlocking {
            // Key "k1" and an amount of 70,000 become the one debit row, shown as "−" with
            // Fmt.toman("70000"). The cast throws if the call fails, which stops the setup.
            callApi { ServiceLocator.api.paymentConfirm("k1", ConfirmBody(store, 70_000)) } as ApiOutcome.Ok
        }
    }

    private fun openAll() {
        // Home's link counts all 25 rows in Fmt.fa digits, and waiting for it means the history
        // has loaded.
        rule.waitForText("مشاهده همه ${Fmt.fa(25)} تراکنش")
        rule.onNodeWithText("مشاهده همه ${Fmt.fa(25)} تراکنش").performScrollTo().performClick()
        // The first page shows 20 of the 25 rows.
        rule.scrollListTo("${Fmt.fa(20)} از ${Fmt.fa(25)} تراکنش بارگذاری شده")
    }

    @Test
    fun listPagesLoadMoreAndFilter() {
        // The next page's rows are appended on the main thread, as on a device.
        resumeApiOnMain()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAll()
            rule.scrollListTo("بارگذاری بیشتر")
            // Loading more brings in the remaining five rows, including the oldest deposit of
            // 10,000.
            rule.onNodeWithText("بارگذاری بیشتر").performClick()
            // The oldest deposit was on page two; with every page loaded the button is gone.
            rule.scrollListTo("+" + Fmt.toman("10000"))
            rule.onNodeWithText("بارگذاری بیشتر").assertDoesNotExist()

            // The filter chip sits inside the list, so the list is scrolled to it before it is
            // clicked.
            rule.onNodeWithTag("txn-list").performScrollToNode(hasTestTag("filter-PAYMENT"))
            rule.onNodeWithTag("filter-PAYMENT").performClick()
            rule.scrollListTo("${Fmt.fa(1)} از ${Fmt.fa(1)} تراکنش برای جستجو/فیلتر")
            rule.scrollListTo("کافه آزمون")
            // The 240,000 deposit, the largest, is filtered out once only payments are shown.
            rule.onNodeWithText("+" + Fmt.toman("240000")).assertDoesNotExist()
        }
    }

    @Test
    fun detailSavesNoteShownAgain() {
        // The last debit entry is the payment made in setUp.
        val payment = synchronized(server.lock) { server.entries.last { !it.credit } }
        val paymentRow = "−" + Fmt.toman("70000")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText(paymentRow)
            rule.onNodeWithText(paymentRow).performScrollTo().performClick()
            rule.waitForText("جزئیات تراکنش")
            rule.waitForText(payment.reference)
            // The editor's save action, run on the test thread: under the test's unconfined effect
            // dispatcher a tapped save resumes on OkHttp's thread, where its toast has no Looper.
            val draft = mutableStateOf("ناهار کاری")
            val saving = mutableStateOf(false)
            val detail = mutableStateOf<TxnDetailData?>(TxnDetailData(Txn(id = payment.id)))
            // The previous note is "", so the draft differs and is sent. Both the server entry and
            // the detail state are then expected to carry it.
            runBlocking { noteSaveAction("", app, draft, saving, payment.reference, detail) }
            assertEquals("ناهار کاری", synchronized(server.lock) { payment.note })
            assertEquals("ناهار کاری", detail.value?.transaction?.note)
            // An unchanged note is not sent again.
            runBlocking { noteSaveAction("ناهار کاری", app, draft, saving, payment.reference, detail) }
            assertEquals("یادداشت بدون تغییر است", ShadowToast.getTextOfLatestToast())

            rule.onNodeWithContentDescription("بازگشت").performScrollTo().performClick()
            rule.waitForText(paymentRow)
            rule.onNodeWithText(paymentRow).performScrollTo().performClick()
            // Reopening the row loads the detail again, and a text field holding the saved note
            // shows it came from the server.
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasSetTextAction() and hasText("ناهار کاری")).fetchSemanticsNodes().isNotEmpty()
            }

            // Reporting a problem opens a TRANSACTION_REPORT ticket on the stub.
            rule.onNodeWithTag("txn-report").performScrollTo().performClick()
            rule.onNodeWithTag("txn-report-msg").performTextInput("این پرداخت را نشناختم")
            rule.onNodeWithTag("txn-report-send").performClick()
            rule.waitUntil(15_000) { synchronized(server.lock) { server.tickets.values.any { it.category == "TRANSACTION_REPORT" } } }
        }
    }

    @Test
    fun statementExcelSavedAndPdfFigures() {
        val exports = File(app.cacheDir, "exports")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAll()
            rule.onNodeWithTag("txn-list").performScrollToNode(hasTestTag("export-xlsx"))
            rule.onNodeWithTag("export-xlsx").performClick()
            // The export is finished once an activity has been started, and that activity is the
            // share chooser.
            rule.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
            // Exactly one .xlsx file must exist in cacheDir/exports. single fails on zero or
            // several.
            val xlsx = exports.listFiles { f -> f.name.endsWith(".xlsx") }!!.single()
            assertTrue(xlsx.name.startsWith("Wallet-Report-RPT-"))
            // An .xlsx file is a ZIP archive, so its first two bytes are "PK".
            assertEquals("PK", xlsx.readBytes().copyOf(2).toString(Charsets.US_ASCII))
        }
        // The PDF's figures from the stub's rows: the opening balance is the wallet's start, the
        // closing one the balance now. Robolectric has no PdfDocument backend, so the pages are
        // drawn on a bitmap canvas here instead of into the file.
        val data = runBlocking { (callApi { ServiceLocator.api.statementReport() } as ApiOutcome.Ok).data }
        val job = StatementReport.buildJob(data)
        // All 25 rows reach the statement job.
        assertEquals(25, job.rows.size)
        assertEquals(500_000L, job.openingBalance)
        val balance = synchronized(server.lock) { server.users.values.single().wallet.balance }
        // The closing balance is the server's balance divided by 10. Here that is 5,000,000 plus
        // 3,000,000 of deposits minus 70,000, which gives 7,930,000 and so 793,000.
        assertEquals(balance / 10, job.closingBalance)
        // Each page is drawn onto a 794×1123 bitmap. This checks only that every page index draws
        // without throwing.
        job.pages.indices.forEach { StatementReport.drawPage(Canvas(Bitmap.createBitmap(794, 1123, Bitmap.Config.ARGB_8888)), job, it) }
        // Nine rows leave no room on page one for the closing block above the footer: it gets its own page.
        assertEquals(2, StatementReport.buildJob(data.copy(transactions = data.transactions.take(9))).totalPages)
    }
}
