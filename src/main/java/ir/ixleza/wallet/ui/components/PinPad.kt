/*
 * Draws a PIN entry area made of a row of dots showing how many digits are entered, and a numeric
 * keypad that reports key presses. Neither composable stores digits: the caller keeps the PIN,
 * passes its length to PinDots as count, and updates it from NumPad's onKey and onBackspace
 * callbacks. Both force left-to-right layout, so dot filling and key positions do not mirror in
 * right-to-left locales. While isLoading is true, every key is locked and a spinner takes the
 * lower-left slot.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

/** نشانگر دایره‌ای PIN. [error] دایره‌های پر را قرمز می‌کند. */
@Composable
fun PinDots(
    count: Int,
    total: Int = 4,
    error: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // نشانگرها همیشه از چپ به راست پر می‌شوند
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Dot i is filled when i < count, so count 2 with total 4 fills dots 0 and 1 and leaves 2
        // and 3 empty; a count above total fills all dots, and zero or negative fills none.
        repeat(total) { i ->
            val filled = i < count
            // فقط scale، نه opacity — خالی هم کاملاً دیده می‌شود
            val scale by animateFloatAsState(
                targetValue = if (filled) 1f else 0.92f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "pinDot$i",
            )
            val onSurface = MaterialTheme.colorScheme.onSurface
            // The error colour fills only filled dots; empty dots stay transparent even in error,
            // so only their border marks the error.
            val fill: Color = when {
                error && filled -> MaterialTheme.colorScheme.error
                filled -> MaterialTheme.colorScheme.primary
                else -> Color.Transparent
            }
            // The border turns red for every dot in error, but filled dots get a 0dp border below,
            // so the red ring shows only on empty dots.
            val borderColor: Color = if (error) {
                MaterialTheme.colorScheme.error
            } else {
                onSurface.copy(alpha = 0.55f)
            }
            // graphicsLayer scales the whole dot including its border; clip comes before
            // background so the fill is drawn as a circle, not a square.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .clip(CircleShape)
                    .background(fill)
                    .border(if (filled) 0.dp else 2.dp, borderColor, CircleShape),
            )
        }
    }
    }
}

/**
 * صفحه‌کلید عددی ۴×۳.
 * [content] در گوشه پایین‌چپ (مثلاً «فراموشی» در ورود).
 * [isLoading] علامت اعتبارسنجی در گوشه پایین‌چپ می‌چرخد و دکمه‌ها قفل می‌شوند.
 */
@Composable
fun NumPad(
    onKey: (Int) -> Unit,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    onBackspace: () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    // تبر (⌫) و «فراموشی» فقط در سمت چپ‌اند.
    // NumPad همیشه LTR است؛ ارقام با Fmt.fa فارسی نمایش داده می‌شوند.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    // Only 1 to 9 sit in the grid; 0 is placed separately in the bottom row, to the right of the
    // backspace slot.
    val rows = listOf(
        listOf(1, 2, 3),
        listOf(4, 5, 6),
        listOf(7, 8, 9),
    )

    Column(
        Modifier.width(248.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Digit keys lock under the same rule as the zero key: disabled when enabled is
                // false or a check is loading.
                row.forEach { n -> Key(n, enabled && !isLoading) { onKey(n) } }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // گوشه پایین‌چپ: اعتبارسنجی یا تبر ( ⌫ )
            Box(Modifier.size(72.dp, 62.dp), contentAlignment = Alignment.Center) {
                // The lower-left slot shows the spinner first, then caller content, and only then
                // backspace, so custom content is hidden while loading.
                if (isLoading) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp),
                    )
                } else if (content != null) {
                    content()
                } else {
                    // Passing this remembered source with indication null means the backspace area
                    // shows no ripple when touched.
                    val bsSrc = rememberBackspaceInteraction()
                    Box(
                        Modifier
                            .size(72.dp, 62.dp)
                            .clip(RoundedCornerShape(16.dp))
                            // لمس: پاک کردن آخرین رقم
                            .clickable(interactionSource = bsSrc, indication = null) {
                                // This clickable is never disabled, so this guard is what stops
                                // backspace from firing while the pad is locked.
                                if (enabled && !isLoading) onBackspace()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "⌫",
                            color = MaterialTheme.colorScheme.onSurface
                                .copy(alpha = 0.85f),
                            fontSize = 22.sp,
                        )
                    }
                }
            }
            // گوشه پایین‌راست: کلید ۰
            Box(Modifier.size(72.dp, 62.dp), contentAlignment = Alignment.Center) {
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr
                ) {
                    Box(
                        Modifier
                            .size(72.dp, 62.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(enabled = enabled && !isLoading) { onKey(0) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            Fmt.fa(0),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
    }
}

/**
 * remember keeps the same interaction source across recompositions, so the backspace clickable is
 * not given a new one each time.
 */
@Composable
private fun rememberBackspaceInteraction() = androidx.compose.runtime.remember {
    androidx.compose.foundation.interaction.MutableInteractionSource()
}

/**
 * Renders one digit key; defaultMinSize lets it grow if the text needs more room, and a tap passes
 * this key's own number to onKey.
 */
@Composable
private fun Key(key: Int, enabled: Boolean, onKey: (Int) -> Unit) {
    Box(
        Modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = 62.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled) { onKey(key) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            Fmt.fa(key),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
