package ir.ixleza.wallet.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val AppRootLambda3: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.Notifications, contentDescription = "اعلان\u200cها") }
