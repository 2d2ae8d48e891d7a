/*
 * Holds one shared palette of fixed Compose colors, each written as an ARGB constant with full
 * alpha.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.ui.graphics.Color

object ReportPaper {
    val Bg = Color(0xFFFDFDF9)
    val Ink = Color(0xFF022C22)
    val Dark = Color(0xFF052E2B)
    val Teal = Color(0xFF00A693)
    val Indigo = Color(0xFF4A5FC1)
    val Emerald700 = Color(0xFF047857)
    val Emerald50 = Color(0xFFECFDF5)
}
