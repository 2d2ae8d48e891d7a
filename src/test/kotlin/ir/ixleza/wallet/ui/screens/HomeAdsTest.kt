/*
 * Composes HomeScreen on its own with a signed-in user and one merchant on the StubRule server. It
 * checks that the merchant's ad appears with its code, and that the ad's pay button calls onPay
 * with that code, captured in paid.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.ixleza.wallet.StubRule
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

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server

    @Before
    fun setUp() {
        server.createUser("09123334455", "1234", "مریم", "کریمی")
        stub.signIn("09123334455")
    }

    @Test
    fun merchantAdShowsAndOpensPayForItsCode() {
        val code = server.createMerchant("نان سنگک محله")
        // Set from onPay's first argument, and it stays null unless the click reaches that
        // callback.
        var paid: String? = null
        rule.setContent {
            HomeScreen(onPay = { d, _ -> paid = d }, onAllTransactions = {}, onTransaction = {}, onVerifyKyc = { _, _ -> }, onSupport = {}, walletPulse = 0)
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("نان سنگک محله").fetchSemanticsNodes().isNotEmpty() }
        // single requires the merchant code to appear exactly once on Home.
        rule.onAllNodesWithText(code).fetchSemanticsNodes().single()
        // The ad's button comes after Home's own pay button.
        rule.onAllNodesWithText("پرداخت").onLast().performScrollTo().performClick()
        assertEquals(code, paid)
    }
}
