/*
 * Builds fixed light and dark Material 3 color schemes from the Color.kt palette plus inline
 * values. IxlezaTheme picks one of them and wraps its content in MaterialTheme together with
 * IxlezaTypography. Both schemes are private, so code outside this file reaches them only through
 * MaterialTheme.colorScheme inside IxlezaTheme's content.
 */
package ir.ixleza.wallet.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep lightColorScheme's baseline defaults. tertiary and inversePrimary both use
 * IxlezaGreenLight. background uses IxlezaBgLight while surface is plain white.
 */
private val LightColors = lightColorScheme(
    primary = IxlezaGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7EAE7),
    onPrimaryContainer = Color(0xFF06302B),
    inversePrimary = IxlezaGreenLight,
    secondary = IxlezaGold,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF6E3CE),
    onSecondaryContainer = Color(0xFF5A3A10),
    tertiary = IxlezaGreenLight,
    onTertiary = Color.White,

    surface = Color.White,
    onSurface = IxlezaTextLight,
    surfaceVariant = Color(0xFFEDF2F0),
    onSurfaceVariant = IxlezaMutedLight,
    surfaceDim = Color(0xFFDCE4E2),
    surfaceBright = Color(0xFFFDFEFD),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF4F8F6),
    surfaceContainer = Color(0xFFEFF4F2),
    surfaceContainerHigh = Color(0xFFE9F0ED),
    surfaceContainerHighest = Color(0xFFE3EBE8),
    background = IxlezaBgLight,
    onBackground = IxlezaTextLight,

    error = IxlezaDestructive,
    onError = Color.White,
    errorContainer = Color(0xFFFDECEC),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = Color(0xFFA9C1BC),
    outlineVariant = Color(0xFFD6E1DE),
)

/**
 * Roles not listed keep darkColorScheme's baseline defaults. The surfaceContainer roles step
 * lighter from Lowest to Highest. onPrimary and onTertiary repeat the IxlezaBgDark value.
 */
private val DarkColors = darkColorScheme(
    primary = IxlezaGreenLight,
    onPrimary = Color(0xFF07211E),
    primaryContainer = Color(0xFF123B35),
    onPrimaryContainer = Color(0xFFB8E5DE),
    secondary = IxlezaGoldLight,
    onSecondary = Color(0xFF2B1A05),
    secondaryContainer = Color(0xFF3F2A10),
    onSecondaryContainer = Color(0xFFF6E3CE),
    tertiary = IxlezaGreenLight,
    onTertiary = Color(0xFF07211E),

    surface = IxlezaCardDark,
    onSurface = IxlezaTextDark,
    surfaceVariant = Color(0xFF123B35),
    onSurfaceVariant = IxlezaMutedDark,
    surfaceDim = Color(0xFF051A17),
    surfaceBright = Color(0xFF2C4D47),
    surfaceContainerLowest = Color(0xFF031310),
    surfaceContainerLow = Color(0xFF072521),
    surfaceContainer = Color(0xFF0A2B26),
    surfaceContainerHigh = Color(0xFF0D312B),
    surfaceContainerHighest = Color(0xFF103731),
    background = IxlezaBgDark,
    onBackground = IxlezaTextDark,

    error = Color(0xFFEF4444),
    onError = Color.White,
    errorContainer = Color(0xFF3F1414),
    onErrorContainer = Color(0xFFFECACA),
    outline = Color(0xFF4E857C),
    outlineVariant = Color(0xFF1F4A43),
)

/**
 * darkTheme defaults to the system setting read during composition, so the scheme follows the
 * system unless a caller passes a value. Only colorScheme and typography are overridden, so shapes
 * keep MaterialTheme's defaults.
 */
@Composable
fun IxlezaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The scheme is chosen on each recomposition, so flipping darkTheme swaps every color role at
    // once. Both schemes are file-level vals built once, not per call.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = IxlezaTypography,
        content = content,
    )
}
