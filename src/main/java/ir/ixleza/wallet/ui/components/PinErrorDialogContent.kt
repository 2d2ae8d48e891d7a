/*
 * Lays out a PIN error dialog body as one centered column: an icon badge, a title, the caller's
 * message, an optional attempts panel with a notice, and a dismiss button. The locked flag picks
 * the accent color and the title. The message string alone decides whether the attempts panel
 * appears, through pinRemainingAttempts. A remaining count of two or fewer switches both the panel
 * tint and the extra notice. The composable holds no state and hands dismissal to onDismiss.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog body shown after a failed PIN attempt or a lockout, with a lock icon
 * and, when the message carries it, the number of remaining attempts.
 */
@Composable
fun PinErrorDialogContent(
    locked: Boolean,
    message: String,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The accent colors both the badge background, at 10% alpha, and the icon tint, so the
        // locked state changes them together.
        val accent = if (locked) Color(0xFFB45309) else MaterialTheme.colorScheme.error
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks the icon as decorative, since the title below
            // carries the meaning.
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(28.dp), tint = accent)
        }

        Spacer(Modifier.height(14.dp))
        Text(
            if (locked) "پین موقتاً قفل شد" else "رمز اشتباه است",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(16.dp))

        // The count is derived from the message text rather than passed in. A null result skips
        // the panel and the notice entirely.
        val remaining = pinRemainingAttempts(message)
        if (remaining != null) {
            val shape = RoundedCornerShape(14.dp)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
                color = (if (remaining <= 2) Color(0xFFB45309) else MaterialTheme.colorScheme.primary).copy(alpha = 0.08f),
            ) {
                PinAttemptsContent(remaining)
            }
            Spacer(Modifier.height(16.dp))
            // This uses the same threshold as the panel tint, so at 3 remaining neither the notice
            // nor the accent tint appears.
            if (remaining <= 2) {
                Text(
                    "توجه: بعد از اتمام تلاش‌ها، پین به مدت ۱۵ دقیقه قفل می‌شود و ورود فقط با پیامک امکان‌پذیر است.",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(14.dp))
            }
        }

        BrandButton("متوجه شدم", onDismiss, modifier = Modifier.fillMaxWidth())
    }
}
