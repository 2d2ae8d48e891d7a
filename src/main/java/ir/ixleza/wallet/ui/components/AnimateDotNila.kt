package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/**
 * Waits 600 ms, 150 ms longer than animateDotKaren, then springs the given animatable to 1 with
 * the same spring.
 */
suspend fun animateDotNila(dotNila: Animatable<Float, AnimationVector1D>) {
    delay(600)
    dotNila.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 1500f
        )
    )
}
