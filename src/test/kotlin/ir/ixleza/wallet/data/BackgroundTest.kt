/*
 * Exercises the app's background pieces under Robolectric against a stub server: the wallet status
 * service and its notification, incoming pushes, the notification poll worker, the realtime socket
 * and referral binding. `StubRule` gives each test a fresh stub with the app signed out, and each
 * test signs in when it needs a session. `setUp` resets process-wide state and creates the one
 * user. `tearDown` stops Realtime so its socket does not carry into the next test. Waits either
 * use the compose rule's `waitUntil` or the local `waitFor` loop, each capped at 15 seconds.
 */
package ir.ixleza.wallet.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.R
import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.ui.Fmt
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The background parts against the stub: status service, pushes, notification poll, realtime, referral. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * The empty compose rule launches no activity itself. The status test starts `MainActivity`
     * through `ActivityScenario`, and every test that waits uses the rule's `waitUntil` and node
     * queries.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    /**
     * This is a getter, so each read goes to the current rule's server.
     */
    private val server get() = stub.server
    private val phone = "09124445566"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        // Process-wide objects outlive a test.
        LiveWallet.set(null, null)
        DeepOpen.pay = false
        // The notification permission is granted by default. The status test revokes it to see the
        // app ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.createUser(phone, "1234", "نیما", "احمدی", balanceRial = 1_250_000)
    }

    @After
    fun tearDown() {
        Realtime.stop()
    }

    /**
     * Checks the condition every 50 ms on the test thread and throws "timed out" once 15 seconds
     * pass. It drives no looper, so it suits conditions that other threads change.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * Inflates the notification's remote views into a throwaway layout and reads the balance text
     * view. The result is null if the notification, its view or the text is missing.
     */
    private fun balanceShown(n: Notification?): String? =
        n?.contentView?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.notif_balance)?.text?.toString()

    /**
     * Follows the status notification from the permission request through two balance values and
     * the pay chip, checking each step in the running app.
     */
    @Test
    fun statusServiceShowsBalanceFollowsPaymentsAndPayChipOpensPay() {
        stub.signIn(phone)
        // Revoking after sign-in makes `MainActivity` request the permission on launch.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The notification permission is asked; once granted, the status service starts.
            scenario.onActivity {
                val ask = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                // The grant is delivered to the activity by hand, with the same request code, as
                // the system would after the user allows it.
                it.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // The service intent the app started is taken from the shadow, then run for real with
            // `buildService`, start flags 0 and start id 1.
            val started = shadowOf(app).nextStartedService
            assertEquals(WalletStatusService::class.java.name, started.component?.className)
            val service = Robolectric.buildService(WalletStatusService::class.java, started).create().startCommand(0, 1).get()
            // The service reposts on the main looper, which waitUntil does not always run.
            val shown = { shadowOf(Looper.getMainLooper()).idle(); balanceShown(shadowOf(service).lastForegroundNotification) }
            rule.waitUntil(15_000) { shown() == "موجودی ${Fmt.tomanOf(1_250_000)} تومان" }

            // A payment reaches Home over the socket; Home's refresh moves LiveWallet and the bar follows.
            rule.waitUntil(15_000) { Realtime.connected }
            // Crediting 100,000 on top of the 1,250,000 gives the 1,350,000 the next wait expects.
            server.credit(phone, 100_000, "واریز")
            rule.waitUntil(15_000) { shown() == "موجودی ${Fmt.tomanOf(1_350_000)} تومان" }

            // The pay chip's intent, delivered to the running activity as Android does (pause, new intent, resume).
            val views = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
            // Clicking the chip in inflated views fires its pending intent, and the shadow records
            // the started activity.
            views.findViewById<android.view.View>(R.id.notif_pay_chip)!!.performClick()
            val payIntent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, payIntent.component?.className)
            // Dropping to STARTED pauses the activity, so the new intent arrives between pause and
            // resume.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, payIntent) }
            assertTrue(DeepOpen.pay)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // The flag set by the new intent clears once the app has acted on it.
            rule.waitUntil(15_000) { !DeepOpen.pay }
            // The scanner opens: without a camera it offers manual entry.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("ورود دستی کد پذیرنده").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * Builds a data-only push. The body entry is left out when null, and the message id comes from
     * the tag.
     */
    private fun push(type: String, tag: String, body: String?) = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .setMessageId("m-$tag")
        .setData(listOfNotNull("type" to type, "tag" to tag, "title" to "کارنیلا", body?.let { "body" to it }).toMap())
        .build()

    @Test
    fun pushesAreStoredAndNotifiedOnTheChannelTheirTypePicks() {
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        // The body carries an image marker. The stored entry keeps only the text after it, and its
        // server id is the tag without "announcement-", here "ntf42".
        fcm.onMessageReceived(push("ANNOUNCEMENT", "announcement-ntf42", "[img:autumn1] جشنوارهٔ پاییز"))
        fcm.onMessageReceived(push("PAYMENT", "pay-1", "واریز به کیف پول"))
        fcm.onMessageReceived(push("PAYMENT", "pay-2", null))

        val stored = AnnouncementStore.list().first { it.id == "announcement-ntf42" }
        assertEquals("ntf42", stored.serverId)
        assertEquals("جشنوارهٔ پاییز", stored.body)
        // Notifications are looked up with the tag as the tag and its `hashCode` as the id.
        val ann = shadowOf(nm).getNotification("announcement-ntf42", "announcement-ntf42".hashCode())
        assertEquals(SystemNotif.CH_ANNOUNCE, ann.channelId)
        // The bundled art is the big picture.
        assertEquals(Notification.BigPictureStyle::class.java.name, ann.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(SystemNotif.CH_PAYMENTS, shadowOf(nm).getNotification("pay-1", "pay-1".hashCode()).channelId)
        // No body: dropped.
        assertNull(shadowOf(nm).getNotification("pay-2", "pay-2".hashCode()))
    }

    /**
     * Group summary notifications are filtered out, so only the individual titles count.
     */
    private fun titlesPosted() = shadowOf(nm).allNotifications
        .filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun pollPostsNewUnreadNotificationsOnceAndSkipsStoredBroadcasts() {
        stub.signIn(phone)
        server.sendNotification(phone, "کوپن فعال شد", "کوپن شما آمادهٔ استفاده است")
        // The broadcast is already in `AnnouncementStore` under the same server id, so the poll
        // must not post it again.
        server.sendNotification(phone, "اعلانیه", "جشنواره", "ADMIN_BROADCAST")
        val broadcastId = server.notifications.last().id
        AnnouncementStore.add(AnnouncementStore.Entry("announcement-$broadcastId", "اعلانیه", "جشنواره", null, 0, serverId = broadcastId))

        server.publishRelease("1.5.0", 150)
        // Each call builds a fresh worker and runs `doWork` to completion on the test thread.
        val poll = { runBlocking { TestListenableWorkerBuilder<NotifPollWorker>(app).build().doWork() } }
        assertEquals(ListenableWorker.Result.success(), poll())
        // The stub's new release is newer than this build, so the update check posts too.
        assertEquals(setOf("کوپن فعال شد", "نسخهٔ جدید کارنیلا"), titlesPosted().toSet())

        // After the shade is cleared, a second poll posts nothing. The notices seen once are not
        // posted again, and neither is the release notice.
        nm.cancelAll()
        assertEquals(ListenableWorker.Result.success(), poll())
        assertEquals(emptyList<String>(), titlesPosted())
    }

    @Test
    fun realtimeConnectsWithTheStubsTokenAndHandsOnEvents() {
        stub.signIn(phone)
        // The callbacks only push events into queues. Each `poll` waits up to 15 seconds for the
        // next one.
        val payments = LinkedBlockingQueue<JsonObject>()
        val notes = LinkedBlockingQueue<JsonObject>()
        Realtime.start(Realtime.Events({ payments += it }, { notes += it }))
        waitFor { Realtime.connected }
        server.credit(phone, 100_000, "واریز")
        // The payment event carries its amount as the string "100000".
        assertEquals("100000", payments.poll(15, TimeUnit.SECONDS)!!["amount"]!!.jsonPrimitive.content)
        server.sendNotification(phone, "سلام", "خوش آمدید")
        assertEquals("سلام", notes.poll(15, TimeUnit.SECONDS)!!["title"]!!.jsonPrimitive.content)
    }

    @Test
    fun referralBindReachesTheStubOnce() {
        // The last attempt time is process-wide; start past the six-hour gap.
        ShadowSystemClock.advanceBy(Duration.ofHours(7))
        server.createUser("09127778899", "1234", "سارا", "رضایی")
        val inviter = server.users.values.first { it.firstName == "سارا" }
        // The inviter's link was opened on this kind of phone.
        OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/i/${inviter.inviteCode}")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})").build()).execute().close()
        stub.signIn(phone)

        // Bind is called twice in a row, but the server must see only one request.
        ReferralBinder.bind()
        ReferralBinder.bind()
        waitFor { server.served.any { it.endsWith("/referral/bind") } }
        // The half-second pause gives a possible second request time to arrive before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(1, server.served.count { it.endsWith("/referral/bind") })
        // The signed-in user's referrer must be the inviter whose link was opened.
        assertEquals(inviter.id, server.users.values.first { it.firstName == "نیما" }.referrerId)
    }
}
