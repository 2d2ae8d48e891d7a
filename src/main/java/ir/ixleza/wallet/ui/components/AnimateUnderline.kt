/*
 * Waits 900 ms, then eases the given animatable to 1 over 600 ms with fast-out-slow-in easing.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateUnderline(underline: Animatable<Float, AnimationVector1D>) {
    delay(900)
    // Returns about 1500 ms after the call; the animation starts from whatever value the
    // animatable already holds.
    underline.animateTo(1f, tween(durationMillis = 600, easing = FastOutSlowInEasing))
}
