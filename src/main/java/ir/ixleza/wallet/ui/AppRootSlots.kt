package ir.ixleza.wallet.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.components.SplashIntro

/**
 * Content for an AnimatedVisibility block; the splash fills all available space.
 */
internal val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = { SplashIntro(Modifier.fillMaxSize()) }

/**
 * Tinted with the theme's primary color; screen readers speak the Persian description.
 */
internal val receiptInquiryIcon: @Composable () -> Unit = { Icon(Icons.Filled.FindInPage, contentDescription = "استعلام", tint = MaterialTheme.colorScheme.primary) }

internal val notificationBellIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.Notifications, contentDescription = "اعلان\u200cها") }

internal val viewReceiptLabel: @Composable RowScope.() -> Unit = { Text(text = "مشاهده\u0654 رسید", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

/**
 * RowScope receiver: this label is laid out inside a Row, like button content.
 */
internal val viewTicketLabel: @Composable RowScope.() -> Unit = { Text(text = "مشاهده\u0654 تیکت", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

/**
 * 14sp Bold here versus 15sp ExtraBold in exitConfirmLabel makes this option weaker.
 */
internal val exitStayLabel: @Composable RowScope.() -> Unit = { Text(text = "نه، می\u200cمانم", fontSize = 14.sp, fontWeight = FontWeight.Bold) }

/**
 * Larger and heavier than exitStayLabel, so this option stands out visually.
 */
internal val exitConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = "بله، خارج می\u200cشوم", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
