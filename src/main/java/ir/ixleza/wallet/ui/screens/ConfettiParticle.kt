/*
 * Holds one confetti piece's fixed values; every property is a read-only val set when it is
 * constructed.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.graphics.Color

private class ConfettiParticle(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val size: Float,
    val color: Color,
    val drift: Float,
    val rotSpeed: Float,
)
