package ir.ixleza.wallet

import androidx.test.core.app.ApplicationProvider
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Session
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appThenMainActivityStart() {
        // Robolectric creates IxlezaApp from the manifest and runs its onCreate first.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is IxlezaApp)
        assertFalse(Session.hasSession())
        ServiceLocator.api
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
    }
}
