/*
 * Drives MainActivity under Robolectric against the StubRule server, paying a merchant created in
 * setUp from a signed-in user whose balance is set there. The helpers do the repeated work. click
 * waits for a text and fires its click action, and field picks text inputs by index.
 * refuseLocation answers the pay screen's location prompt with a denial. pickQr writes a QR image
 * to the cache and hands it back as the gallery result. The tests cover QR validation, a server
 * error followed by a lost confirm answer that is retried, release of the location listener, and
 * checking a receipt signature.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.resumeApiOnMain
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.ui.components.PayCode
import ir.ixleza.wallet.ui.components.Qr
import java.io.File
import ir.ixleza.wallet.waitForText
import ir.ixleza.wallet.data.IxlezaApi
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Paying a merchant through MainActivity against the stub: scan, manual code, pay, receipt, verify. */
@RunWith(RobolectricTestRunner::class)
class PayFlowTest {
    /**
     * Empty rule: no activity comes with it, so each test launches MainActivity through
     * ActivityScenario and the rule finds that activity's Compose tree.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    /**
     * Read through a getter, so each access goes to the server the rule holds while the test runs.
     */
    private val server get() = stub.server
    private val phone = "09123334455"
    private val owner = "09127778899"
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The merchant code from createMerchant, set in setUp. The tests strip its "KRNL" prefix to
     * type or corrupt the rest.
     */
    private lateinit var code: String

    @Before
    fun setUp() {
        // realApi is kept for signIn below.
        realApi = resumeApiOnMain()
        // 1,250,000 in the stub's units. The 200,000-toman attempt is over it, and the
        // 20,000-toman payment (200,000 here) leaves the 1,050,000 asserted at the end.
        server.createUser(phone, "1234", "مریم", "کریمی", balanceRial = 1_250_000)
        server.createUser(owner, "1234", "رضا", "احمدی")
        code = server.createMerchant("کافه آزمایشی", ownerPhone = owner)
        stub.signIn(phone, realApi)
    }

    private lateinit var realApi: IxlezaApi

    /**
     * Waits up to 15 s for the text, then calls the OnClick semantics action of the first match
     * directly instead of injecting a touch. Taking the first match matters where a label appears
     * twice, as the manual-entry link does on the scanner.
     */
    private fun click(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Indexes go by the order of all nodes that accept text in the current tree, so the same index
     * means a different field on each screen.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * The pay button's label includes the grouped amount, so the button is found only once it
     * reflects the typed amount.
     */
    private fun payLabel(toman: Long) = "پرداخت ${Fmt.group(toman)} تومان"

    /** Home → scanner → manual entry → pay for [code]. */
    private fun openPayByHand() {
        click("پرداخت")
        click("ورود دستی کد پذیرنده")
        rule.waitForText("تایید و ادامه")
        // The code without its prefix is split: the first four characters go into the first field
        // and the rest into the second.
        val body = code.removePrefix("KRNL")
        field(0).performTextInput(body.take(4))
        field(1).performTextInput(body.drop(4))
        click("تایید و ادامه")
        rule.waitForText("مبلغ پرداخت")
    }

    /** Answers the pay screen's location request with a refusal. */
    private fun refuseLocation(s: ActivityScenario<MainActivity>) {
        // The activity is captured from the onActivity callback so its shadow can be read inside
        // the wait below.
        lateinit var a: MainActivity
        s.onActivity { a = it }
        // Each poll idles the main looper so the pay screen's posted permission request actually
        // runs. On a timeout the semantics tree is printed to show which screen was up, and the
        // error is rethrown.
        try { rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(a).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true } }
        catch (e: Throwable) { println(rule.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString()); throw e }
        val req = shadowOf(a).lastRequestedPermission
        // Every requested permission gets PERMISSION_DENIED under the same request code, through
        // the activity's deprecated result callback.
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    /** Picks a gallery image of a QR code holding [content] on the scanner. */
    private fun pickQr(s: ActivityScenario<MainActivity>, content: String) {
        click("انتخاب عکس QR از گالری")
        // The file name is keyed on the content's hash, so different QR contents get different
        // files. The !! fails the test if Qr.generate returns null.
        val f = File(ctx.cacheDir, "qr-${content.hashCode()}.png")
        f.outputStream().use { Qr.generate(content, 300)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        s.onActivity { a ->
            val sa = shadowOf(a)
            // Started-for-result activities are drained until the ACTION_GET_CONTENT one. first
            // throws if the sequence reaches null without finding it.
            val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            // RESULT_OK with the PNG's file Uri stands for the user picking that image.
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    @Test
    fun scannedImagesOpenPayOnlyForValidMerchantCodes() {
        val body = code.removePrefix("KRNL")
        // The last character is flipped between '0' and '1', for example a body ending in "…8"
        // becomes "…0". This yields a code of the right shape that the pay screen will not accept.
        val badBody = body.dropLast(1) + (if (body.last() == '0') '1' else '0')
        // Camera permission is granted up front so the scanner asks for nothing.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            click("پرداخت")
            // No camera here: the scanner offers manual entry in its place.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("ورود دستی کد پذیرنده").fetchSemanticsNodes().size == 2 }
            // A QR in the user form, not a merchant one, is turned away with an error instead of
            // opening pay.
            pickQr(s, "ixleza:user:KRNL12345678")
            rule.waitForText("دریافت وجه از طریق QR فقط برای پذیرندگان کارنیلا فعال است")

            // The corrupted code still opens the pay screen, but its pay button stays disabled
            // even with an amount typed.
            pickQr(s, "KRNL$badBody")
            rule.waitForText("مبلغ پرداخت")
            field(1).performTextInput("20000")
            rule.onNodeWithText(payLabel(20_000)).assertIsNotEnabled()

            click("اسکن QR پذیرنده")
            // The full "ixleza:merchant:" form with the real code opens pay, which shows the code
            // through PayCode.prettyPayCode.
            pickQr(s, "ixleza:merchant:$code")
            rule.waitForText(PayCode.prettyPayCode(body))
        }
    }

    @Test
    fun overBalanceShowsServerErrorAndALostAnswerIsNotPaidTwice() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            openPayByHand()
            // 200,000 toman is 2,000,000 in the server's units, more than the 1,250,000 balance.
            // The location refusal lets the payment go ahead, and the server's error is shown.
            field(0).performTextInput("200000")
            click(payLabel(200_000))
            refuseLocation(s)
            rule.waitForText("موجودی کافی نیست")

            field(0).performTextClearance()
            field(0).performTextInput("20000")
            field(1).performTextInput("قهوه")
            // The stub drops its answer to the confirm call, so the app reports a timeout.
            server.loseAnswerTo = "/api/v1/payment/confirm"
            click(payLabel(20_000))
            rule.waitForText("پاسخ سرور به موقع نرسید")
            // The retry of the same payment succeeds. The balances checked below show a single
            // debit of 200,000, so it was not paid twice.
            click(payLabel(20_000))
            rule.waitForText("پرداخت با موفقیت انجام شد")
            // The receipt shows the payment's reference from the stub; "done" returns to Home's new balance.
            val paid = synchronized(server.lock) { server.receipts.values.single { it.merchant != null } }
            rule.waitForText(paid.reference)
            assertEquals("قهوه", paid.description)
            click("تمام شد")
            rule.waitForText(Fmt.toman("1050000"))
            assertEquals(200_000, server.balanceOf(code))
            assertEquals(1_050_000, server.balanceOf(server.users.values.first { it.phone == phone }.wallet.cardNumber))
        }
    }

    @Test
    fun payingWithLocationAllowedButNoFixReleasesTheLocationListener() {
        // Granting fine location up front means the pay screen starts listening for a fix without
        // a prompt.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = shadowOf(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        ActivityScenario.launch(MainActivity::class.java).use {
            openPayByHand()
            field(0).performTextInput("20000")
            click(payLabel(20_000))
            // No provider answers: the payment waits out the location timeout and goes on without one.
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); location.locationUpdateListeners.isNotEmpty() }
            // Moves the main looper's clock ahead 4 seconds with no fix delivered, so the pending
            // location timeout runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            rule.waitForText("پرداخت با موفقیت انجام شد")
            // Once paid, no listener is left registered.
            assertEquals(emptyList<Any>(), location.locationUpdateListeners)
        }
    }

    @Test
    fun inquiryShowsOwnSignatureValidAndChangedOneInvalid() {
        server.credit(phone, 300_000, "واریز آزمایشی")
        // The first receipt in the stub's map is the 300,000 deposit, whose amount the inquiry
        // result shows below.
        val r = server.receipts.values.first()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { rule.onAllNodesWithText("خانه").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("استعلام").performClick()
            rule.waitForText("استعلام اصالت رسید")
            field(0).performTextInput(r.reference)
            field(1).performTextInput(r.sig)
            click("استعلام")
            rule.waitForText("رسید معتبر است")
            rule.onNodeWithText(Fmt.toman("300000") + " تومان").assertExists()

            field(1).performTextClearance()
            // Only the first character of the signature changes, between 'A' and 'B', with its
            // length kept, so the same reference now fails verification.
            field(1).performTextInput((if (r.sig[0] == 'A') "B" else "A") + r.sig.drop(1))
            click("استعلام مجدد")
            rule.waitForText("رسید نامعتبر است")
        }
    }
}
