/*
 * Launches MainActivity through ActivityScenario, after Robolectric has created IxlezaApp from the
 * manifest, and checks which screen the app reaches against the stub server. The empty compose
 * rule only observes the activity's content, so each test launches the activity itself. StubRule
 * supplies the server, and signIn stores a session before the launch. setUp gives the user
 * 1,250,000 rial plus a 300,000 deposit, so the home balance starts at 1,550,000.
 */
package ir.ixleza.wallet.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.wallet.IxlezaApp
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.data.Realtime
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.gone
import ir.ixleza.wallet.waitForText
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as Android starts it (IxlezaApp, then MainActivity) against the stub server. Also the
 * README's start command: it prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server
    private val phone = "09123334455"

    @Before
    fun setUp() {
        server.createUser(phone, "1234", "مریم", "کریمی", balanceRial = 1_250_000)
        server.credit(phone, 300_000, "واریز آزمایشی")
    }

    @Test
    fun freshInstallShowsSplashThenLogin() {
        // Robolectric creates the Application from the manifest and runs its onCreate first.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is IxlezaApp)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The splash text must first appear and then go away. The home label staying absent
            // shows the app moved on to login and not to home.
            rule.waitForText("کیف پول الکترونیکی کارنیلا")
            rule.gone("کیف پول الکترونیکی کارنیلا")
            rule.onNodeWithText("خانه").assertDoesNotExist()
        }
    }

    @Test
    fun storedSessionOpensHomeWithBalanceAndLatestTransactions() {
        stub.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The stub's deposit is the latest transaction; the card shows the balance in toman.
            rule.waitForText("+" + Fmt.toman("300000"))
            rule.onNodeWithText("خانه").assertExists()
            // 1,250,000 plus the 300,000 deposit gives the 1,550,000 shown, formatted in toman.
            rule.onNodeWithText(Fmt.toman("1550000")).assertExists()
            // Printing the merged semantics tree writes the screen the app reached to the test
            // output.
            println(rule.onRoot(useUnmergedTree = false).printToString())

            // A payment received over the realtime socket shows its card and refreshes the balance.
            rule.waitUntil(15_000) { Realtime.connected }
            server.credit(phone, 100_000, "واریز دوم")
            rule.waitForText("دریافت " + Fmt.toman("100000"))
            // 1,550,000 plus the 100,000 payment gives 1,650,000.
            rule.waitForText(Fmt.toman("1650000"))
            // Its "view receipt" opens that transaction's detail.
            rule.onNodeWithText("مشاهده\u0654 رسید").performClick()
            rule.waitForText("جزئیات تراکنش")
        }
    }

    @Test
    fun refusedRefreshReturnsToLogin() {
        stub.signIn(phone)
        // The sessions are revoked before launch, so the first refresh at start is refused and the
        // stored session is dropped.
        server.revokeSessions(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { !Session.hasSession() }
            rule.gone("خانه")
        }
    }
}
