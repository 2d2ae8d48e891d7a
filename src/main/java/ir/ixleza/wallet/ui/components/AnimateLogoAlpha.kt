/*
 * Moves the given animatable to 1 at a constant rate over 300 ms, with no delay first.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    // The fade starts from whatever value the animatable already holds.
    logoAlpha.animateTo(1f, tween(durationMillis = 300, easing = LinearEasing))
}
