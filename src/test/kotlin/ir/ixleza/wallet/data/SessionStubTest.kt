/*
 * Drives sign-up, PIN login, token refresh and error mapping through callApi and the app's clients
 * against the stub server that StubRule provides. login verifies a PIN and saves both returned
 * tokens into Session, which every later call in the same test then uses. ok unwraps an Ok outcome
 * or fails the test with the outcome shown. The sign-up test passes each step's tempToken into the
 * next call, so its steps must run in this order.
 */
package ir.ixleza.wallet.data

import ir.ixleza.wallet.StubRule
import ir.ixleza.wallet.ui.screens.authCheck
import ir.ixleza.wallet.ui.screens.setPin
import ir.ixleza.wallet.ui.screens.verifyOtp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, refresh and error mapping through the app's own clients against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SessionStubTest {
    @get:Rule
    val stub = StubRule()
    private val server get() = stub.server

    /**
     * Throws AssertionError rather than a ClassCastException, so a failed call prints its whole
     * outcome.
     */
    private fun <T> ok(o: ApiOutcome<T>): T = (o as? ApiOutcome.Ok)?.data ?: throw AssertionError("not Ok: $o")

    private suspend fun login(phone: String, pin: String) {
        val l = ok(callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, pin)) })
        Session.save(l.accessToken, l.refreshToken)
    }

    @Test
    fun signUpThenPinLoginStoresSession() = runBlocking {
        val phone = "09121234567"
        assertFalse(ok(callApi { authCheck(phone) }).exists)
        val otp = ok(callApi { ServiceLocator.api.otpSend(PhoneBody(phone)) }).devOtp!!
        // temp is reassigned at each step because each step returns the tempToken that the next
        // call needs.
        var temp = ok(callApi { verifyOtp(phone, otp) }).tempToken
        temp = ok(callApi { ServiceLocator.kycApi.ncVerify(NcVerifyBody(phone, "0012345679", temp)) }).tempToken
        val id = ok(callApi { ServiceLocator.kycApi.identityVerify(IdentityVerifyBody(phone, "1370/05/12", temp)) })
        assertEquals("علی", id.identity?.firstName)
        val set = ok(callApi { setPin(phone, "1357", id.tempToken) })
        assertTrue(set.accessToken.isNotEmpty())

        login(phone, "1357")
        assertTrue(Session.hasSession())
        assertEquals(phone, ok(callApi { ServiceLocator.api.me() }).user.phone)
    }

    @Test
    fun expiredAccessIsRefreshedAndRefusedRefreshEndsSession() = runBlocking {
        val phone = "09351112233"
        server.createUser(phone, "2468", "سارا", "محمدی", balanceRial = 50_000)
        // With a 300 ms access lifetime, the 400 ms sleep below leaves the access token expired
        // while the refresh token still works.
        server.accessTtlMillis = 300
        login(phone, "2468")
        val (access, refresh) = Session.access() to Session.currentRefresh()
        Thread.sleep(400)
        // This call succeeds only after a refresh, which replaces both tokens, as the two checks
        // after it show.
        assertEquals("50000", ok(callApi { ServiceLocator.api.wallet() }).balance)
        assertNotEquals(access, Session.access())
        assertNotEquals(refresh, Session.currentRefresh())

        // UNDISPATCHED starts collecting right away on runBlocking's single thread; a plain async
        // would run only when the test next suspends, which could be after the emission.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { Session.expired.first() } }
        server.revokeSessions(phone)
        val r = callApi { ServiceLocator.api.wallet() }
        // The refused refresh ends the wallet call with HTTP_401 and emits on Session.expired.
        assertEquals("HTTP_401", (r as ApiOutcome.Err).code)
        expired.await()
        assertFalse(Session.hasSession())
    }

    @Test
    fun wrongPinReachesCallerAsErrWithServerMessage() = runBlocking {
        val phone = "09190001122"
        server.createUser(phone, "1111", "رضا", "نوری")
        val r = callApi { ServiceLocator.api.pinVerify(PinVerifyBody(phone, "9999")) } as ApiOutcome.Err
        assertTrue(r.code.startsWith("HTTP_4"))
        assertEquals("PIN_INVALID", r.apiCode)
        // pinRemainingAttempts reads the count from the server's message: after one wrong PIN it
        // gives 2.
        assertEquals(2, ir.ixleza.wallet.ui.components.pinRemainingAttempts(r.message))
        assertFalse(Session.hasSession())
    }
}
