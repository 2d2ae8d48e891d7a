/*
 * Types into MainActivity's real login, sign-up, PIN recovery and app lock screens against the
 * stub server, then checks the resulting session and preferences. The helpers wait for a node
 * before acting on it, because screens change only after network replies arrive. pin taps keypad
 * keys labelled with Fmt.fa digits, and devCode reads the one-time code that the stub shows on
 * screen. Tests that start signed in set Session through StubRule, and set Prefs, before
 * launching, so the first composition already sees them.
 */
package ir.ixleza.wallet.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.waitForText
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/** Login, sign-up, PIN recovery and the app lock, typed into the real screens against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen, so the biometric offer's dialog fits
class LoginFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server
    private val phone = "09123334455"

    private fun waitForTag(tag: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node showing [text], scrolling it into view first where it sits in a scrolled column. */
    private fun click(text: String) {
        rule.waitForText(text)
        // Only nodes under a scrollable ancestor are scrolled first; performScrollTo fails on a
        // node that has no scrollable parent.
        val scrolled = rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        rule.onNodeWithText(text).apply { if (scrolled) performScrollTo() }.performClick()
    }

    private fun type(tag: String, text: String) {
        waitForTag(tag)
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    /** The code the stub hands back as a development server, read off the screen. */
    private fun devCode(): String {
        waitForTag("devOtp")
        val t = rule.onNodeWithTag("devOtp").fetchSemanticsNode().config[SemanticsProperties.Text]
        // The tagged text may be split into several parts and may carry words around the code, so
        // the parts are joined and only digits are kept; for example, "code: 12345" gives "12345".
        return t.joinToString("") { it.text }.filter { it.isDigit() }
    }

    /**
     * Each digit becomes its Fmt.fa key label, so "2580" taps four keys in that order.
     */
    private fun pin(p: String) = p.forEach { d -> click(Fmt.fa(d.digitToInt())) }

    private fun enterPhone(p: String) {
        rule.waitForText("ورود یا ثبت‌نام")
        type("phone", p)
        click("ادامه")
    }

    /** Waits for the system biometric prompt and passes it. */
    private fun passBiometricPrompt() {
        rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Idling the main looper runs the prompt's success callback before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sends a fresh pinVerify to the stub; an Ok result means the server accepts that PIN.
     */
    private fun pinOk(p: String) = runBlocking { callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, p)) } is ApiOutcome.Ok }

    @Test
    fun newPhoneSignsUpEndToEnd() {
        ActivityScenario.launch(MainActivity::class.java).use {
            enterPhone("09350001122")
            type("otp", devCode())
            click("تأیید")
            type("nc", "0012345679")
            click("ادامه")
            type("birthDate", "1370/05/12")
            click("استعلام")
            rule.waitForText("علی رضایی")
            click("تأیید و ادامه")
            rule.waitForText("رمز ۴ رقمی")
            pin("2580")
            rule.waitForText("رمز را دوباره")
            // The second entry of the same PIN confirms the first one.
            pin("2580")
            rule.waitForText("کارت شما صادر شد")
            click("ورود به کیف پول")
            // Robolectric's device has biometrics: the offer comes, and the passed prompt turns it on.
            click("فعال‌سازی اثر انگشت")
            rule.waitForText("خانه")
            passBiometricPrompt()
            rule.waitUntil(15_000) { Prefs.biometric }
            // A newly signed-up user has a zero balance.
            rule.waitUntil(15_000) { rule.onAllNodesWithText(Fmt.toman("0")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(Session.hasSession())
        }
    }

    @Test
    fun pinLoginOnNewDeviceAsksForDeviceCodeAndWrongPinShowsAttempts() {
        server.createUser(phone, "1234", "مریم", "کریمی")
        // The user logged in before on another device.
        val body = """{"phone":"$phone","pin":"1234"}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl + "/api/v1/auth/pin/verify").header("X-Device-Id", "old-phone").post(body).build(),
        ).execute().close()
        ActivityScenario.launch(MainActivity::class.java).use {
            enterPhone(phone)
            rule.waitForText("رمز ورود")
            pin("1111")
            rule.waitForText("تلاش باقی‌مانده:")
            // After one wrong PIN, the dialog shows 2 remaining attempts.
            rule.onNode(hasText(Fmt.fa(2)) and hasAnyAncestor(isDialog())).assertExists()
            click("متوجه شدم")
            pin("1234")
            rule.waitForText("تأیید دستگاه جدید")
            // The right PIN alone does not store a session; the device code has to be confirmed
            // first.
            assertFalse(Session.hasSession())
            type("deviceCode", devCode())
            click("تأیید")
            // Skips the biometric offer that follows.
            click("بعداً")
            rule.waitForText("خانه")
            assertTrue(Session.hasSession())
        }
    }

    @Test
    fun lastWrongPinLocksAndForgotPinSetsANewOneThroughOtp() {
        server.createUser(phone, "1234", "مریم", "کریمی")
        ActivityScenario.launch(MainActivity::class.java).use {
            enterPhone(phone)
            rule.waitForText("رمز ورود")
            // Each of the first two wrong PINs shows the remaining count; the third one, below,
            // locks the PIN.
            listOf("1111", "2222").forEach { pin(it); rule.waitForText("تلاش باقی‌مانده:"); click("متوجه شدم") }
            pin("3333")
            rule.waitForText("پین موقتاً قفل شد")
            click("متوجه شدم")
            // The link with this escaped label starts recovery; the otp field typed into next
            // shows that it leads to one-time code entry.
            click("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u06cc\u0646\u061f \u0648\u0631\u0648\u062f \u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9")
            type("otp", devCode())
            click("تأیید")
            rule.waitForText("رمز ۴ رقمی")
            pin("5678")
            rule.waitForText("رمز را دوباره")
            pin("5678")
            click("بعداً")
            rule.waitForText("خانه")
        }
        // Checked after the activity closes: the new PIN works on the server, and the old one no
        // longer does.
        assertTrue(pinOk("5678"))
        assertFalse(pinOk("1234"))
    }

    @Test
    fun appLockShowsOnRestartUnlocksWithPinAndLogsOut() {
        server.createUser(phone, "1234", "مریم", "کریمی")
        stub.signIn(phone)
        // lastPhone and appLock are set before launch, so the very first start shows the lock
        // screen.
        Prefs.lastPhone = phone
        Prefs.appLock = true
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("برنامه قفل است")
            pin("1234")
            rule.waitForText("خانه")
        }
        // A second start locks again, so unlocking once does not carry over to the next start.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("برنامه قفل است")
            click("خروج از حساب")
            rule.waitForText("ورود یا ثبت‌نام")
            // Logging out from the lock screen clears the stored session.
            assertFalse(Session.hasSession())
        }
    }

    @Test
    fun biometricLoginLocksTheNextStartUntilTurnedOffInTheProfile() {
        server.createUser(phone, "1234", "مریم", "کریمی")
        stub.signIn(phone)
        Prefs.lastPhone = phone
        // With biometric on, the start locks and raises the prompt, which passBiometricPrompt then
        // passes.
        Prefs.biometric = true
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("برنامه قفل است")
            passBiometricPrompt()
            rule.waitForText("خانه")
            rule.onNodeWithText("پروفایل").performClick()
            rule.waitForText("ورود با اثر انگشت")
            // onNode needs exactly one match, so this relies on the profile screen having a single
            // toggleable node.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.waitUntil(15_000) { !Prefs.biometric }
        }
        // With biometric turned off, the next start opens home with no lock screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("خانه")
            rule.onNodeWithText("برنامه قفل است").assertDoesNotExist()
        }
    }
}
