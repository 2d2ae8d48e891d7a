/*
 * Bundles one wave's amplitude and stroke width in dp, phase, color and alpha.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.graphics.Color

internal data class Wave(
    val ampDp: Float, val phase: Float,
    val color: Color, val alpha: Float, val strokeDp: Float,
)
