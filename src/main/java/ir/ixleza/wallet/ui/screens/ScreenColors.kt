/*
 * Package-level Color constants shared across screens, so each accent is defined once. Every
 * screen that imports a name picks up any change to its value, and none of them depends on the
 * Material theme.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Accent colours the screens use by name. Values follow the Tailwind palette (500 for accents,
 * 600/800 where text or a filled button needs more contrast).
 */
val Green500 = Color(0xFF22C55E)
val Green600 = Color(0xFF16A34A)

// Private-note card on the transaction detail.
val NoteViolet = Color(0xFF7C3AED)

// Coupon section accents; the tiles pair each with a darker 700 text colour.
val EmeraldAcc = Color(0xFF10B981)
val VioletAcc = Color(0xFF8B5CF6)
val SkyAcc = Color(0xFF0EA5E9)
val RoseAcc = Color(0xFFF43F5E)

// Text of the "invalid receipt" warning on the verify screen.
val CertAmberText = Color(0xFF92400E)
