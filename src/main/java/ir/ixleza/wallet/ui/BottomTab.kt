package ir.ixleza.wallet.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tab of the Main phase's bottom bar.
 */
internal data class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector
)
