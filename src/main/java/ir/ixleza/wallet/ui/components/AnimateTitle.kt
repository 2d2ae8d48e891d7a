/*
 * Waits 650 ms, then eases the given animatable to 1 over 450 ms with fast-out-slow-in easing.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateTitle(title: Animatable<Float, AnimationVector1D>) {
    delay(650)
    // Returns about 1100 ms after the call, once the animation ends, or earlier if it is
    // cancelled.
    title.animateTo(1f, tween(durationMillis = 450, easing = FastOutSlowInEasing))
}
