package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.graphics.Color

/** یک رشته: موقعیت + طول و چرخش + رنگ. */
private data class Fiber(
    val top: Float,
    val left: Float,
    val lenDp: Float,   // طول
    val rot: Float,
    val color: Color,
)
