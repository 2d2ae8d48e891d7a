/*
 * Shows TransactionsScreen and navigates to the txn detail route when a ref is opened.
 */
package ir.ixleza.wallet.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.TransactionsScreen

internal class TransactionsComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Encoding keeps characters such as / or ? inside the single txn path segment instead of
        // changing the route.
        val onOpen = remember(nav) { { ref: String -> nav.navigate("txn/${Uri.encode(ref)}") } }
        TransactionsScreen(onOpened = onOpen)
    }
}
