package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.ixleza.wallet.ui.components.SplashIntro

/**
 * Content for an AnimatedVisibility block; the splash fills all available space.
 */
internal val AppRootLambda1: @Composable AnimatedVisibilityScope.() -> Unit = { SplashIntro(Modifier.fillMaxSize()) }
