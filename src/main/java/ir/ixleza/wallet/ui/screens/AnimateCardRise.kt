/*
 * Waits 220 ms, then animates the given value from where it is to 1 over 600 ms with
 * fast-out-slow-in easing.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateCardRise(cardRise: Animatable<Float, AnimationVector1D>) {
    delay(220)
    // Suspends until the tween finishes or is cancelled.
    cardRise.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing)
    )
}
