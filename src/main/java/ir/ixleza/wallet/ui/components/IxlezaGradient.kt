package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import ir.ixleza.wallet.ui.theme.GradientBottom
import ir.ixleza.wallet.ui.theme.GradientMid
import ir.ixleza.wallet.ui.theme.GradientTop

/**
 * The brand green background, diagonal from the top-left corner, as on the bank card. Clip before
 * it to round the corners.
 */
fun Modifier.ixlezaGradient(): Modifier = background(
    Brush.linearGradient(
        listOf(GradientTop, GradientMid, GradientBottom),
        start = Offset.Zero,
        end = Offset.Infinite,
    ),
)

/** The same background in call form, `ixlezaGradient(modifier)`. */
@JvmName("ixlezaGradientOf")
fun ixlezaGradient(modifier: Modifier): Modifier = modifier.ixlezaGradient()
