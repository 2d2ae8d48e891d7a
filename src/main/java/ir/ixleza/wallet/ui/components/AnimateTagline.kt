/*
 * Waits 1050 ms, then eases the given animatable to 1 over 500 ms, moving fast at first and
 * slowing near the end.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateTagline(tagline: Animatable<Float, AnimationVector1D>) {
    delay(1050)
    // Returns about 1550 ms after the call, the same moment as animateBar.
    tagline.animateTo(1f, tween(durationMillis = 500, easing = FastOutSlowInEasing))
}
