/*
 * Springs the given scale to 1 with a damping ratio of 0.5, so it overshoots and bounces before
 * settling.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateSealScale(sealScale: Animatable<Float, AnimationVector1D>) {
    sealScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f)
    )
}
