/*
 * At process start, before any activity runs, initializes the service locator and then push
 * messaging, fetching its token and subscribing.
 */
package ir.ixleza.wallet

import android.app.Application
import ir.ixleza.wallet.data.Fcm
import ir.ixleza.wallet.data.ServiceLocator

class IxlezaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        Fcm.init(this)
        Fcm.fetchTokenOnce()
        Fcm.subscribeAll()
    }
}
