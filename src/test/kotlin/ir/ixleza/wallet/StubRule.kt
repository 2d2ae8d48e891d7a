/*
 * Gives each test its own stub server and app wiring. The server starts when the rule is
 * constructed. `before` points the app at it, sets up a test WorkManager, initializes
 * `ServiceLocator` and clears the session. `after` undoes the base URL and closes the server.
 * `signIn` logs in through the API and saves the tokens. The top-level helpers poll the compose
 * tree for up to 15 seconds.
 */
package ir.ixleza.wallet

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import ir.ixleza.stub.StubServer
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.IxlezaApi
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.PinVerifyBody
import ir.ixleza.wallet.data.ServerConfig
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.callApi
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** A fresh stub server for each test, with the app pointed at it and signed out. */
class StubRule : ExternalResource() {
    /**
     * The server starts at construction, not in `before`, so `baseUrl` is already known when the
     * rule applies.
     */
    val server = StubServer().start()

    override fun before() {
        // The base URL property is set first, so it is in place when `ServiceLocator.init` runs
        // below.
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.baseUrl)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ServiceLocator.init(ctx)
        Session.clear()
    }

    override fun after() {
        // The property is cleared so the next test's rule sets its own server address.
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.close()
    }

    /** Logs [phone] in with PIN 1234 through [api] and keeps the session, as the login flow does. */
    fun signIn(phone: String, api: IxlezaApi = ServiceLocator.api): LoginData =
        runBlocking { (callApi { api.pinVerify(PinVerifyBody(phone, "1234")) } as ApiOutcome.Ok).data }
            .also { Session.save(it.accessToken, it.refreshToken) }
}

/**
 * Waits up to 15 seconds until any node contains the text as a substring.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * The reverse of `waitForText`: waits up to 15 seconds until no node contains the text.
 */
fun ComposeTestRule.gone(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Waits until the transactions' lazy list holds a row with [text] and scrolls it into view. */
fun ComposeTestRule.scrollListTo(text: String) = waitUntil(15_000) {
    // A scroll that finds no matching row throws. `runCatching` turns that into another try on the
    // next poll, and only the 15-second timeout fails the test.
    runCatching { onNodeWithTag("txn-list").performScrollToNode(hasText(text, substring = true)) }.isSuccess
}
