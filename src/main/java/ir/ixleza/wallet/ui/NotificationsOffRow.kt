/*
 * Draws a warning row in the notification sheet for when the system has this app's notifications
 * turned off: a red icon, two lines of text and a tappable action at the end. The action starts
 * the system's per-app notification settings screen, and the caller decides when the row shows.
 */
package ir.ixleza.wallet.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.theme.SignRed

/**
 * Row telling the user that notifications are off; the trailing text opens this app's notification
 * settings.
 */
@Composable
internal fun NotificationsOffRow(ctx: Context) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description because the text beside the icon already says the same thing.
        Icon(
            imageVector = Icons.Filled.NotificationsOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SignRed
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the two lines take all the width that is left, which pushes the action
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The headline shares SignRed with the icon and the action, so the three read as one
            // warning.
            Text(
                "اعلان‌های برنامه خاموش است",
                color = SignRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A smaller, muted line sits under the headline with the instruction.
            Text(
                "برای شنیدن زنگ اطلاعیه‌ها از تنظیمات فعالش کنید",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        }
        // clip comes before clickable, so the press ripple has rounded corners. padding comes
        // after it, so the padding is part of the touch area.
        Text(
            "فعال‌سازی",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // Opens the system notification settings for this app; failures are ignored.
                    runCatching {
                        // The package extra opens the settings screen on this app rather than on a
                        // general list.
                        ctx.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        )
                    }
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = SignRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
