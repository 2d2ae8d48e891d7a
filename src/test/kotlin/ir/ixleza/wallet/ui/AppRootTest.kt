package ir.ixleza.wallet.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import ir.ixleza.stub.StubServer
import ir.ixleza.wallet.IxlezaApp
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.Realtime
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.runBlocking
import org.junit.After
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

    private val server = StubServer().start()
    private val phone = "09123334455"

    @Before
    fun setUp() {
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.baseUrl)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ServiceLocator.init(ctx)
        Session.clear()
        server.createUser(phone, "1234", "مریم", "کریمی", balanceRial = 1_250_000)
        server.credit(phone, 300_000, "واریز آزمایشی")
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.close()
    }

    private fun signIn() = runBlocking {
        val l = (callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, "1234")) } as ApiOutcome.Ok).data
        Session.save(l.accessToken, l.refreshToken)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun freshInstallShowsSplashThenLogin() {
        // Robolectric creates the Application from the manifest and runs its onCreate first.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is IxlezaApp)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("کیف پول الکترونیکی کارنیلا")
            gone("کیف پول الکترونیکی کارنیلا")
            rule.onNodeWithText("خانه").assertDoesNotExist()
        }
    }

    @Test
    fun storedSessionOpensHomeWithBalanceAndLatestTransactions() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The stub's deposit is the latest transaction; the card shows the balance in toman.
            waitForText("+" + Fmt.toman("300000"))
            rule.onNodeWithText("خانه").assertExists()
            rule.onNodeWithText(Fmt.toman("1550000")).assertExists()
            println(rule.onRoot(useUnmergedTree = false).printToString())

            // A payment received over the realtime socket shows its card and refreshes the balance.
            rule.waitUntil(15_000) { Realtime.connected }
            server.credit(phone, 100_000, "واریز دوم")
            waitForText("دریافت " + Fmt.toman("100000"))
            waitForText(Fmt.toman("1650000"))
            // Its "view receipt" opens that transaction's detail.
            rule.onNodeWithText("مشاهده\u0654 رسید").performClick()
            waitForText("جزئیات تراکنش")
        }
    }

    @Test
    fun refusedRefreshReturnsToLogin() {
        signIn()
        server.revokeSessions(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { !Session.hasSession() }
            gone("خانه")
        }
    }
}
