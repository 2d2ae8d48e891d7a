/*
 * Waits 1250 ms, then moves the given animatable to 1 at a constant rate over 300 ms.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateBar(bar: Animatable<Float, AnimationVector1D>) {
    delay(1250)
    // Returns about 1550 ms after the call; if the caller's coroutine is cancelled during the
    // delay, the value never moves.
    bar.animateTo(1f, tween(durationMillis = 300, easing = LinearEasing))
}
