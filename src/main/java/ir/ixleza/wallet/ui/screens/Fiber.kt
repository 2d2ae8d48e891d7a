package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.graphics.Color

/** یک رشته: موقعیت + طول و چرخش + رنگ. */
internal data class Fiber(
    val left: Float,
    val top: Float,
    val lenDp: Float,   // طول
    val rot: Float,
    val color: Color,
)
