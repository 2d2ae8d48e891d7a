/*
 * Shows ProfileScreen and forwards the logout callback given at construction. The scope and back
 * stack entry are not read.
 */
package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ir.ixleza.wallet.ui.screens.ProfileScreen

internal class ProfileComposable(private val onLoggedOut: () -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(onLoggedOut = onLoggedOut)
    }
}
