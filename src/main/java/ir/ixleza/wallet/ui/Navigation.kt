package ir.ixleza.wallet.ui

import android.net.Uri
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/** Tab navigation: one copy of each tab, and each tab keeps its own back stack. */
internal fun go(nav: NavHostController, route: String) {
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Opens the pay screen for [destination], with [amount] in toman when known. */
internal fun openPay(nav: NavHostController, destination: String, amount: Long? = null) {
    nav.navigate("pay?destination=${Uri.encode(destination)}&amount=${amount ?: ""}")
}

/** Opens pay for a code entered by hand. */
internal fun openPayForCode(nav: NavHostController, body: String) = openPay(nav, body)
