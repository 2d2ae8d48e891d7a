package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.ui.Fmt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Answers by path, since Home's calls may arrive in any order.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val data = when {
                    path.startsWith("/api/v1/wallet") -> """{"balance":"1250000","cardNumber":"KRNL12345678"}"""
                    path.startsWith("/api/v1/auth/me") -> """{"user":{"firstName":"سارا","lastName":"رضایی","createdAt":"2025-03-01T08:00:00Z"}}"""
                    path.startsWith("/api/v1/transactions") ->
                        """{"transactions":[{"id":"t1","reference":"TRN-1","amount":"50000","entryDirection":"DEBIT","merchant":{"storeName":"کافه نمونه"}}],"page":1,"totalPages":1,"total":7}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody("""{"success":true,"data":$data}""")
            }
        }
        server.start()
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.url("/").toString())
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.shutdown()
    }

    @Test
    fun showsBalanceAndLatestTxnAndOpensAll() {
        var allOpened = 0
        rule.setContent {
            HomeScreen(onPay = { _, _ -> }, onAllTransactions = { allOpened++ }, onTransaction = {},
                onVerifyKyc = { _, _ -> }, onSupport = {}, walletPulse = 0)
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("کافه نمونه").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(Fmt.toman("1250000")).assertExists()
        rule.onNodeWithText("مشاهده همه ${Fmt.fa(7)} تراکنش").performScrollTo().performClick()
        assertEquals(1, allOpened)
    }
}
