package ir.ixleza.wallet.ui.components

import androidx.compose.ui.graphics.Color

/** یک ذرهٔ پس‌زمینهٔ اسپلش. */
internal class SplashParticle(
    val x0: Float,
    val y0: Float,
    val speed: Float,
    val radiusDp: Float,
    val alpha: Float,
    val color: Color,
    val swayAmp: Float,
    val swayFreq: Float,
    val phase: Float,
)
