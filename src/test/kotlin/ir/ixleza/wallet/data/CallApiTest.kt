/*
 * Checks how callApi turns each kind of HTTP reply into an ApiOutcome, using a MockWebServer that
 * serves its queued replies in order. setUp points the base URL property at the mock server before
 * ServiceLocator.init runs, and tearDown clears the property and stops the server so the next test
 * starts fresh. The single test queues one reply before each call, so each assertion uses exactly
 * the reply enqueued just above it.
 */
package ir.ixleza.wallet.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallApiTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Set before ServiceLocator.init, in this order, so init runs with the mock server's
        // address already in place.
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.url("/").toString())
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun reply(code: Int, body: String) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun mapsEnvelopeStatusAndFailures() = runBlocking {
        reply(200, """{"success":true,"data":{"balance":"125000"}}""")
        val ok = callApi { ServiceLocator.api.wallet() }
        assertEquals("125000", (ok as ApiOutcome.Ok).data.balance)
        // takeRequest also confirms that the wallet call went to the versioned path.
        assertEquals("/api/v1/wallet", server.takeRequest().path)

        reply(403, """{"success":false,"error":{"code":"NC_BLOCKED","message":"مسدود است"}}""")
        // A non-2xx reply with an envelope keeps the HTTP status as code, takes the message from
        // the envelope and puts the envelope's code in apiCode.
        assertEquals(
            ApiOutcome.Err("HTTP_403", "مسدود است", "NC_BLOCKED"),
            callApi { ServiceLocator.api.wallet() },
        )

        // An error body that is not an envelope still gives the status, with the default message.
        reply(502, "Bad Gateway")
        assertEquals(ApiOutcome.Err("HTTP_502", ApiError().message, null), callApi { ServiceLocator.api.wallet() })

        reply(200, """{"success":false,"error":{"code":"LIMIT","message":"سقف"}}""")
        // A 200 reply with success false is still an Err, and the envelope's code fills both code
        // and apiCode.
        assertEquals(ApiOutcome.Err("LIMIT", "سقف", "LIMIT"), callApi { ServiceLocator.api.wallet() })

        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // A dropped connection has no status at all, so it yields Fail rather than Err.
        assertTrue(callApi { ServiceLocator.api.wallet() } is ApiOutcome.Fail)
    }
}
