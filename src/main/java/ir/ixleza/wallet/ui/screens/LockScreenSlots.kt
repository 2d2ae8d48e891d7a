/*
 * Holds the lock screen's button contents as top-level composable lambdas; each is created once
 * and passed as a button's content slot.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Button contents used by the lock screen. */
internal val retryWithPinLabel: @Composable (RowScope.() -> Unit) = @Composable {
    // In biometric mode, the button this labels switches the lock screen to PIN entry.
    Text("تلاش مجدد با پین", fontSize = 13.sp)
}

/**
 * Takes RowScope because it fills a button's row. The icon has no description because the text
 * beside it already names the action.
 */
internal val logOutAndInAgainContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.Logout, null, Modifier.size(16.dp))
    // A 6dp gap separates the 16dp icon from its label.
    Spacer(Modifier.width(6.dp))
    Text("خروج از حساب و ورود مجدد", fontSize = 13.sp)
}

/**
 * Smaller 11sp text in onSurfaceVariant makes log-out quieter than the other lock-screen actions.
 */
internal val logOutLabel: @Composable (RowScope.() -> Unit) = @Composable {
    // This labels the text log-out button, which stays visible in both lock modes.
    Text("خروج از حساب", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
}
