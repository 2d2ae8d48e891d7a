package ir.ixleza.wallet.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can create or read tabs.
 */
private data class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector
)
