/*
 * A full-width-capable action button drawn on the brand gradient with white text. It has three
 * visual modes: normal with an optional icon, loading with a spinner in the icon slot, and
 * disabled, which is faded and ignores taps. The loading flag only changes the icon slot. Callers
 * that must block taps during work also pass enabled=false, as AchievementCard does with its
 * claiming flag.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.components.ixlezaGradient

/**
 * A button on the brand gradient with white content. While loading, a spinner takes the icon's
 * place; a disabled button is faded and ignores taps.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // Order matters: alpha fades the whole button, clip comes before the gradient so the gradient
    // has rounded corners, and clickable comes last so its ripple is clipped too.
    Box(
        modifier
            .height(46.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .clip(RoundedCornerShape(14.dp))
            .ixlezaGradient()
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner and the icon take the same slot with the same gap, so the text does not
            // shift when loading starts.
            if (loading) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
            } else if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
