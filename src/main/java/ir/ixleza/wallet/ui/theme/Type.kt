package ir.ixleza.wallet.ui.theme

import androidx.compose.material3.Typography

/**
 * Material's default type scale on FontFamily.Default; the platform font draws the Persian text.
 * Screens set their own sizes and weights where they differ.
 */
val IxlezaTypography = Typography()
