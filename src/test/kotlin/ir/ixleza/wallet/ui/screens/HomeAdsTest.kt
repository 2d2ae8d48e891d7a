package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.stub.StubServer
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's ads carousel against the stub; the pay route belongs to the scaffold, so onPay is read here. */
@RunWith(RobolectricTestRunner::class)
class HomeAdsTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = StubServer().start()

    @Before
    fun setUp() {
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.baseUrl)
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        server.createUser("09123334455", "1234", "مریم", "کریمی")
        val l = runBlocking { (callApi { ServiceLocator.api.pinVerify(PinVerifyBody("09123334455", "1234")) } as ApiOutcome.Ok).data }
        Session.save(l.accessToken, l.refreshToken)
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.close()
    }

    @Test
    fun merchantAdShowsAndOpensPayForItsCode() {
        val code = server.createMerchant("نان سنگک محله")
        var paid: String? = null
        rule.setContent {
            HomeScreen(onPay = { d, _ -> paid = d }, onAllTransactions = {}, onTransaction = {}, onVerifyKyc = { _, _ -> }, onSupport = {}, walletPulse = 0)
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("نان سنگک محله").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(code).fetchSemanticsNodes().single()
        // The ad's button comes after Home's own pay button.
        rule.onAllNodesWithText("پرداخت").onLast().performScrollTo().performClick()
        assertEquals(code, paid)
    }
}
