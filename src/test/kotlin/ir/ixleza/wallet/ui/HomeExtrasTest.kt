/*
 * Exercises the home screen's extra actions (top-up, family top-up, invites, coupons and
 * notifications) by launching MainActivity over a signed-in stub session and clicking through the
 * real UI. setUp creates two users before each test: the signed-in one with 1,250,000 rial, and a
 * second one who serves as the family member or the invited friend. Payment flows end when the app
 * starts a browser intent. startedUrl captures that intent's URL, and openInBrowser fetches it
 * with a plain OkHttp client; as the balance checks afterwards show, this fetch is what completes
 * the payment on the stub. Direct callApi calls check the server's state alongside what the
 * screens show.
 */
package ir.ixleza.wallet.ui

import android.app.Activity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.resumeApiOnMain
import ir.ixleza.wallet.data.AnnouncementStore
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ConfirmBody
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.Realtime
import ir.ixleza.wallet.data.ReferralBindBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.scrollListTo
import ir.ixleza.wallet.waitForText
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home's extras through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeExtrasTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server
    private val phone = "09123334455"
    private val other = "09125556677"
    private val http = OkHttpClient()

    @Before
    fun setUp() {
        server.createUser(phone, "1234", "مریم", "کریمی", balanceRial = 1_250_000)
        server.createUser(other, "1234", "علی", "کریمی")
    }

    /**
     * Takes the first match, since the same label can appear in more than one node.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Waits for an exact match, then scrolls it into view before clicking, because home is a
     * scrolled column.
     */
    private fun homeClick(text: String) = waitExact(text).also { rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    /**
     * onAllNodesWithText matches whole text by default, so a short count such as a single digit is
     * not matched inside longer text.
     */
    private fun waitExact(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Limits the match to nodes inside a dialog, so a button with the same label on the home
     * screen beneath it is not picked.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Index i counts the dialog's editable fields in semantics tree order, so 0 is the first field
     * shown.
     */
    private fun dialogField(i: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    /** The browser intent the app starts, read until one comes. */
    private fun startedUrl(s: ActivityScenario<MainActivity>): String {
        var url: String? = null
        rule.waitUntil(15_000) {
            // Polled inside onActivity because the shadow belongs to the activity instance;
            // nextStartedActivity stays null until the app starts an activity.
            s.onActivity { a: Activity -> shadowOf(a).nextStartedActivity?.let { url = it.dataString } }
            url != null
        }
        return url!!
    }

    /**
     * The response is closed at once; only the request matters, not the body.
     */
    private fun openInBrowser(url: String) = http.newCall(Request.Builder().url(url).build()).execute().close()

    @Test
    fun topUpOpensGatewayAndHomeShowsNewBalance() {
        stub.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            rule.waitForText(Fmt.toman("1250000"))
            rule.waitUntil(15_000) { Realtime.connected }
            homeClick("افزایش اعتبار")
            // Under the minimum, the dialog's own message shows and nothing is started.
            dialogField(0).performTextReplacement("5000")
            inDialog("پرداخت").performClick()
            rule.waitForIdle()
            // 5000 toman is under the 10,000 minimum, so only the toast shows and no browser
            // intent is started.
            assertEquals("حداقل مبلغ افزایش اعتبار ۱۰,۰۰۰ تومان است", ShadowToast.getTextOfLatestToast())

            dialogField(0).performTextReplacement("50000")
            inDialog("پرداخت").performClick()
            openInBrowser(startedUrl(s))
            // 50,000 toman is 500,000 rial, so the balance goes from 1,250,000 to 1,750,000.
            rule.waitForText(Fmt.toman("1750000"))
        }
    }

    @Test
    fun familyTopUpCreditsTheMember() {
        stub.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            rule.waitForText(Fmt.toman("1250000"))
            homeClick("واریز خانواده")
            dialogField(0).performTextReplacement(other)
            dialogField(1).performTextReplacement("20000")
            inDialog("ارسال درخواست واریز").performScrollTo().performClick()
            openInBrowser(startedUrl(s))
            // The 20,000 toman sent reaches the member as 200,000 rial.
            assertEquals(200_000L, server.balanceOf(other))
        }
    }

    @Test
    fun inviteShowsCodeAndCount() {
        stub.signIn(phone)
        val code = runBlocking { (callApi { ServiceLocator.api.me() } as ApiOutcome.Ok).data.user.inviteCode!! }
        // A friend opens the invite link on a phone, installs and signs up: the stub binds them.
        http.newCall(Request.Builder().url("${server.baseUrl}/i/$code").header("User-Agent", "Pixel 7; Android 14").build()).execute().close()
        stub.signIn(other)
        runBlocking { callApi { ServiceLocator.api.referralBind(ReferralBindBody("Pixel 7", "14")) } }
        // Switches the stored session back to the inviter before the app starts.
        stub.signIn(phone)
        // The code and the count reach the open dialog on the main thread, as on a device.
        resumeApiOnMain()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText(Fmt.toman("1250000"))
            homeClick("دعوت دوستان")
            rule.waitForText(code)
            rule.waitForText("${Fmt.fa(1)} دعوت موفق")
        }
    }

    @Test
    fun claimRedeemAndFilterCoupons() {
        val shop = "کافه ماه"
        val merchant = server.createMerchant(shop)
        stub.signIn(phone)
        // A first payment completes the "first payment" achievement.
        runBlocking { callApi { ServiceLocator.api.paymentConfirm("k1", ConfirmBody(merchant, 100_000)) } }
        // The redeem's answer closes the dialog and reloads the list on the main thread, as on a device.
        val realApi = resumeApiOnMain()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("شما کوپنی ندارید")
            homeClick("دریافت جایزه")
            rule.waitForText("استفاده در حساب")
            homeClick("استفاده در حساب")
            inDialog(shop).performClick()
            inDialog("تأیید و استفاده").performScrollTo().performClick()
            click("بله، استفاده شود")
            // The list reloads: the used coupon is gone from the "active" filter.
            rule.waitForText("استفاده\u200Cشده (${Fmt.fa(1)})")
            // The server lists exactly one voucher as USED.
            assertEquals(1, runBlocking { (callApi { realApi.vouchers("USED") } as ApiOutcome.Ok).data.vouchers.size })
            // The chips scroll sideways in their own row: bring the section's top into view first.
            rule.onNodeWithText("کوپن\u200Cهای من").performScrollTo()
            click("فعال (${Fmt.fa(0)})")
            rule.waitForText("کوپن فعالی ندارید")

            // The code form: a merchant code the server doesn't know shows its message.
            homeClick("استفاده از کد کوپن")
            // Field 1 is the second field of the code form.
            dialogField(1).performTextReplacement("KRNL0000000")
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("پذیرنده پیدا نشد") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        }
        // The transactions' coupon chip lists the used coupon's line, and only it.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Opens the full transaction list; its label counts two transactions for this user.
            homeClick("مشاهده همه ${Fmt.fa(2)} تراکنش")
            // The filter chips sit inside the lazy list, so the list is scrolled until the coupon
            // chip is composed before that chip is clicked.
            rule.onNodeWithTag("txn-list").performScrollToNode(hasTestTag("filter-COUPON"))
            rule.onNodeWithTag("filter-COUPON").performScrollTo().performClick()
            // scrollListTo brings the summary line into view; "one of one" shows the filter leaves
            // a single transaction.
            rule.scrollListTo("${Fmt.fa(1)} از ${Fmt.fa(1)} تراکنش")
            rule.onNodeWithText(Fmt.toman("200000")).assertExists()
        }
    }

    @Test
    fun bellCountsMarksReadAndBannerDismisses() {
        server.sendNotification(phone, "اعلان یک", "متن یک")
        server.sendNotification(phone, "اعلان دو", "متن دو")
        // The same broadcast is on the stub and stored from its announcement push: it counts and lists once.
        server.sendNotification(phone, "اطلاعیهٔ تازه", "متن اطلاعیه", "ADMIN_BROADCAST")
        // The broadcast was the last notification sent, so this id links the stored announcement
        // to the stub's notification.
        val broadcastId = server.notifications.last().id
        // serverId ties the local entry to the stub's notification, and that tie keeps the bell
        // from counting the broadcast twice.
        AnnouncementStore.add(AnnouncementStore.Entry("announcement-$broadcastId", "اطلاعیهٔ تازه", "متن اطلاعیه", null, System.currentTimeMillis(), serverId = broadcastId))
        stub.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("اطلاعیهٔ تازه")
            // Three unread: the two notifications plus the broadcast, counted once.
            waitExact(Fmt.fa(3))
            // Dismissing the banner marks the announcement read.
            rule.onNodeWithContentDescription("بستن").performClick()
            rule.waitUntil(15_000) { AnnouncementStore.latestUnread() == null }
            // Dismissing the banner marked the broadcast read, which leaves two unread.
            waitExact(Fmt.fa(2))
            rule.onNode(hasContentDescription("اعلان\u200cها")).performClick()
            rule.waitForText("اعلان یک")
            // The broadcast shows once in the list, even though it exists both locally and on the
            // stub.
            assertEquals(1, rule.onAllNodesWithText("اطلاعیهٔ تازه").fetchSemanticsNodes().size)
            rule.onNodeWithText("اعلان یک").performClick()
            rule.onNodeWithText("باشه").performClick()
            // Opening one notification and confirming it marks that notification read on the stub,
            // which leaves one unread.
            rule.waitUntil(15_000) { unreadOnStub() == 1 }
            click("خواندن همه")
            rule.waitUntil(15_000) { unreadOnStub() == 0 }
            // The badge showing one disappears once everything is read.
            rule.waitUntil(15_000) { rule.onAllNodesWithText(Fmt.fa(1)).fetchSemanticsNodes().isEmpty() }
            // The POST_NOTIFICATIONS request was made once.
            assertTrue(Prefs.notifPermAsked)
        }
    }

    /**
     * Queries the stub through the signed-in session, so the result reflects what the screen has
     * marked read.
     */
    private fun unreadOnStub() = runBlocking { (callApi { ServiceLocator.api.notificationsHistory() } as ApiOutcome.Ok).data.unreadTotal }
}
