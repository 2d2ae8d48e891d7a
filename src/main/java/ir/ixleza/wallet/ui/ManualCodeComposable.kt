/*
 * Supplies the content for the manual code entry route. Continuing pops this screen and then opens
 * payment for the entered code, while back only pops it. Both callbacks are remembered per
 * controller, so recompositions keep the same lambdas.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixleza.wallet.ui.screens.ManualCodeScreen

typealias RouteContent = @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit

internal fun ManualCodeComposable(nav: NavHostController): RouteContent = { _, _ ->
    val onOpenPay =
        remember(nav) {
            { body: String ->
                nav.popBackStack()
                openPayForCode(nav, body)
            }
        }
    val onBack: () -> Unit =
        remember(nav) {
            { nav.popBackStack() }
        }
    ManualCodeScreen(onContinue = onOpenPay, onBack = onBack)
}
