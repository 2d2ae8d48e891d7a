package ir.ixleza.wallet.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Upload
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icon names (Lucide-style) mapped onto Material icons, so callers need not know which
 * Material icon stands for each.
 */
object Ic {
    val Search: ImageVector = Icons.Filled.Search
    val Download: ImageVector = Icons.Filled.Download
    val Upload: ImageVector = Icons.Filled.Upload
    val RefreshCw: ImageVector = Icons.Filled.Refresh
    val Sparkles: ImageVector = Icons.Filled.AutoAwesome
}
