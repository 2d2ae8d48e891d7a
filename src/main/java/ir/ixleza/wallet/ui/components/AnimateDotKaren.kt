/*
 * Waits 450 ms, then springs the given animatable to 1.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

suspend fun animateDotKaren(dotKaren: Animatable<Float, AnimationVector1D>) {
    delay(450)
    dotKaren.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 1500f
        )
    )
}
