/*
 * Checks that pinRemainingAttempts reads the attempt count written in Persian or ASCII digits, and
 * gives null when the only number is a lock duration or there is none.
 */
package ir.ixleza.wallet.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PinRemainingAttemptsTest {
    @Test
    fun readsTheCountInEitherDigitsAndSkipsDurations() {
        assertEquals(3, pinRemainingAttempts("رمز اشتباه است — ۳ تلاش دیگر باقی مانده"))
        assertEquals(2, pinRemainingAttempts("Wrong PIN, 2 attempts left"))
        // The lockout text names the 15-minute lock, which is not an attempt count.
        assertNull(pinRemainingAttempts("پین به مدت ۱۵ دقیقه قفل شد"))
        assertNull(pinRemainingAttempts("رمز اشتباه است"))
    }
}
