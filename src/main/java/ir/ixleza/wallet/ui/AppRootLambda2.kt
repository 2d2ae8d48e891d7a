package ir.ixleza.wallet.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Tinted with the theme's primary color; screen readers speak the Persian description.
 */
internal val AppRootLambda2: @Composable () -> Unit = { Icon(Icons.Filled.FindInPage, contentDescription = "استعلام", tint = MaterialTheme.colorScheme.primary) }
