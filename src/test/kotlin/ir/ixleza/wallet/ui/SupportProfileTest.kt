/*
 * Runs MainActivity under Robolectric on a fixed 411×891 dp screen against the StubRule server. It
 * covers a support ticket from creation to a staff reply pushed over the realtime connection. It
 * also covers the profile's identity, clipboard copy and logout, the forced update with its
 * install intent, and the exit dialog on back. setUp resets FileProvider roots, resumes the API on
 * main and creates the user. Tests that need a session sign in themselves, while the update test
 * stays signed out.
 */
package ir.ixleza.wallet.ui

import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.data.IxlezaApi
import ir.ixleza.wallet.gone
import ir.ixleza.wallet.resumeApiOnMain
import ir.ixleza.wallet.forgetFileProviderRoots
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import ir.ixleza.stub.Blobs
import ir.ixleza.wallet.MainActivity
import ir.ixleza.wallet.data.AppUpdate
import ir.ixleza.wallet.data.Realtime
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.waitForText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Support tickets, the profile with log out, the update gate and the exit dialog, through MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SupportProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server
    private val phone = "09125556677"
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun setUp() {
        // Runs first in setUp, before any test builds a FileProvider Uri such as the update's
        // install intent.
        forgetFileProviderRoots()
        api = resumeApiOnMain()
        server.createUser(phone, "1234", "مریم", "کریمی", balanceRial = 500_000)
    }

    private lateinit var api: IxlezaApi

    @Test
    fun ticketIsCreatedRepliedAnsweredAndOpenedFromTheOverlay() {
        stub.signIn(phone, api)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("خانه")
            // The label matches more than one node, and the first is clicked.
            rule.onAllNodesWithText("پشتیبانی").onFirst().performClick()
            rule.waitForText("تیکت جدید")
            rule.onNodeWithText("تیکت جدید").performClick()
            rule.onNodeWithTag("ticket-subject").performTextInput("کسر مبلغ بدون رسید")
            rule.onNodeWithTag("ticket-message").performTextInput("مبلغ از حسابم کم شد")
            rule.onNodeWithText("ارسال تیکت").performClick()
            // The send button disappearing marks the new-ticket form as closed.
            rule.gone("ارسال تیکت")
            rule.waitForText("کسر مبلغ بدون رسید")
            // The form filled only subject and message, and the ticket reached the server with
            // category GENERAL.
            val ticket = synchronized(server.lock) { server.tickets.values.single() }
            assertEquals("GENERAL", ticket.category)

            // The thread shows the first message with its sender; a reply is added to it.
            rule.onNodeWithText("کسر مبلغ بدون رسید").performClick()
            rule.waitForText("مبلغ از حسابم کم شد")
            rule.onNodeWithText("مریم کریمی").assertExists()
            rule.onNodeWithTag("ticket-reply").performTextInput("شمارهٔ پیگیری را ندارم")
            rule.onNodeWithText("ارسال پاسخ").performClick()
            // Reads the captured ticket's messages under the server lock. Two means the first
            // message plus the reply.
            rule.waitUntil(15_000) { synchronized(server.lock) { ticket.messages.size } == 2 }
            rule.waitForText("شمارهٔ پیگیری را ندارم")
            // Back leaves the thread, which the reply button's absence confirms.
            Espresso.pressBack()
            rule.gone("ارسال پاسخ")

            // Support answers: the live overlay's "view ticket" opens the thread, loaded afresh.
            rule.waitUntil(15_000) { Realtime.connected }
            server.staffReply(ticket.id, "مبلغ تا ۷۲ ساعت برمی‌گردد")
            rule.waitForText("پاسخ تازه از پشتیبانی")
            // The label holds the escaped U+0654 character and has to match the rendered text
            // exactly.
            rule.onNodeWithText("مشاهده\u0654 تیکت").performClick()
            rule.waitForText("مبلغ تا ۷۲ ساعت برمی‌گردد")
            rule.onNodeWithText("ارسال پاسخ").assertExists()
        }
    }

    @Test
    fun profileShowsIdentityCopiesNationalCodeAndLogsOut() {
        // The identity is verified on the server before sign-in, so the profile has a national
        // code to show and copy.
        server.verifyIdentity(phone, "1234567891")
        stub.signIn(phone, api)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("خانه")
            rule.onNodeWithText("پروفایل").performClick()
            rule.waitForText("1234567891")
            rule.onNodeWithText("تأییدشده از ثبت احوال").assertExists()
            rule.onNodeWithText("رضا").assertExists()
            rule.onNodeWithContentDescription("کپی کد ملی").performScrollTo().performClick()
            scenario.onActivity {
                // A missing clip makes the text "null" after toString, which fails the assertion.
                val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip
                assertEquals("1234567891", clip?.getItemAt(0)?.text.toString())
            }

            // The stub's release is this build's version: the boot check read it and shows no gate.
            rule.waitUntil(15_000) { AppUpdate.lastLatest?.versionCode == 140 }
            rule.onNodeWithText("به‌روزرسانی لازم است").assertDoesNotExist()

            // The user id is read before logout so the server's refresh tokens can be searched for
            // it afterwards.
            val userId = synchronized(server.lock) { server.userByPhone(phone)!!.id }
            rule.onNodeWithText("خروج از حساب").performScrollTo().performClick()
            rule.gone("خانه")
            assertFalse(Session.hasSession())
            // Logout clears both sides: no local session and no refresh token left on the server
            // for this user.
            assertTrue(synchronized(server.lock) { server.refresh.values.none { it.userId == userId } })
        }
    }

    @Test
    fun newerReleaseGatesTheBootAndInstallsTheDownloadedApk() {
        // Version code 150 is above the 140 the boot check otherwise finds, so the app opens on
        // the update gate without signing in.
        server.publishRelease("1.5.0", 150)
        // Allowing package installs lets the flow go on to the install intent after the download.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("به‌روزرسانی لازم است")
            rule.onNodeWithText("دریافت و نصب").performClick()
            rule.waitForText("فایل نصب آماده است.")
            // The download lands at cacheDir/updates/ixleza-update-<versionCode>.apk and must hold
            // exactly the stub's bytes.
            val apk = File(ctx.cacheDir, "updates/ixleza-update-150.apk")
            assertArrayEquals(Blobs.apk, apk.readBytes())
            scenario.onActivity { a ->
                val install = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                assertEquals("ir.ixleza.wallet.fileprovider", install.data?.authority)
            }
        }
    }

    @Test
    fun backOnHomeAsksToExitAndStayKeepsTheApp() {
        stub.signIn(phone, api)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("خانه")
            // Back on Home opens the exit dialog instead of finishing the activity.
            Espresso.pressBack()
            rule.waitForText("خروج از برنامه")
            rule.onNodeWithText("نه، می\u200cمانم").performClick()
            rule.gone("خروج از برنامه")
            rule.onNodeWithText("خانه").assertExists()
            // Choosing to stay closes the dialog and leaves the activity running.
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }
}
