/*
 * Declares the app's fixed palette as top-level Color constants. Theme.kt feeds the brand,
 * background, text, muted and destructive colors into its Material light and dark schemes. The
 * theme never references the gradient, gold foil, gold dot, success, warning or sign colors.
 */
package ir.ixleza.wallet.ui.theme

import androidx.compose.ui.graphics.Color

val IxlezaGreen = Color(0xFF0C7569)
val IxlezaGreenDark = Color(0xFF095E54)
val IxlezaGreenLight = Color(0xFF14A08F)
val IxlezaGold = Color(0xFFB45309)
val IxlezaGoldLight = Color(0xFFD97706)

val IxlezaBgLight = Color(0xFFF7FAF9)
val IxlezaBgDark = Color(0xFF07211E)
val IxlezaCardDark = Color(0xFF0A2E29)

/**
 * IxlezaTextDark repeats IxlezaBgLight's value as a separate constant, so the two must be edited
 * together to stay equal.
 */
val IxlezaTextLight = Color(0xFF10302B)
val IxlezaTextDark = Color(0xFFF7FAF9)

val IxlezaDestructive = Color(0xFFC62828)
val IxlezaMutedLight = Color(0xFF5C6B68)
val IxlezaMutedDark = Color(0xFF93A8A3)

val IxlezaSuccess = Color(0xFF0E9F6E)
val IxlezaSuccessDark = Color(0xFF10B981)
/**
 * Same value as IxlezaGoldLight and SignAmber; each is separate, so editing one leaves the others
 * unchanged.
 */
val IxlezaWarning = Color(0xFFD97706)

val GradientTop = Color(0xFF117063)
val GradientMid = Color(0xFF0B4F47)
val GradientBottom = Color(0xFF093F39)

val GoldFoil1 = Color(0xFFFAEDC3)
val GoldFoil2 = Color(0xFFE9CD82)
val GoldFoil3 = Color(0xFFC89B3F)
val GoldFoil4 = Color(0xFFE5C273)

// Small gold dot accent
val IxlezaGoldDot = Color(0xFFE2B552)

/**
 * These are independent of IxlezaSuccess and IxlezaDestructive, so changing the theme's error
 * color leaves them unchanged.
 */
val SignGreen = Color(0xFF059669)
val SignRed = Color(0xFFE11D48)
val SignAmber = Color(0xFFD97706)
