package ir.ixleza.wallet

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import ir.ixleza.wallet.data.DeepOpen
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.SystemNotif
import ir.ixleza.wallet.data.WalletStatusService
import ir.ixleza.wallet.ui.AppRoot

class MainActivity : FragmentActivity() {
    // Once granted, the status service can start.
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && Session.hasSession()) WalletStatusService.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the splash theme applies.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles the intent that launched the activity; intents delivered while it runs arrive
        // through onNewIntent.
        consumePayIntent(intent)
        // The status service starts only for a logged-in user.
        if (Session.hasSession()) WalletStatusService.start(this)
        // Android 13+ shows no notification without this permission; it is asked once.
        if (Build.VERSION.SDK_INT >= 33 && !Prefs.notifPermAsked && !SystemNotif.canNotify(this)) {
            Prefs.notifPermAsked = true
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { AppRoot() }
    }

    // Intents delivered to the running activity may also carry open_pay=true.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumePayIntent(intent)
    }

    private fun consumePayIntent(intent: Intent?) {
        // A missing extra counts as false, and a null intent is ignored.
        if (intent?.getBooleanExtra(WalletStatusService.EXTRA_OPEN_PAY, false) == true) {
            DeepOpen.pay = true
        }
    }

    override fun onStart() {
        super.onStart()
        // Keep the status service up while the user has the app open. It never
        // starts for a logged-out user.
        if (Session.hasSession()) WalletStatusService.start(this)
    }
}
