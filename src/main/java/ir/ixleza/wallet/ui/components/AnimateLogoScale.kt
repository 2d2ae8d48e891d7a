/*
 * Springs the given animatable to 1 at once, with no delay first.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    logoScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 400f
        )
    )
}
