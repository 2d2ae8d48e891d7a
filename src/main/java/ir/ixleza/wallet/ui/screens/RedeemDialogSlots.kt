/*
 * Holds the redeem dialog's texts and icons as ready-made composable lambdas. The plain slots fill
 * AlertDialog's icon, title and text, and the RowScope ones fill its TextButton contents.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The redeem dialog's fixed slots (titles, texts, button labels), built once so every call site
 * shares the same lambda instance.
 */
object RedeemDialogSlots {
  internal val presenceTitle: @Composable () -> Unit = { Text("حضور در محل پذیرنده") }

  internal val presenceText: @Composable () -> Unit = {
      Text("آیا هم\u200cاکنون در محل این پذیرنده هستید؟ کوپن فقط حضوری و با تأیید شما استفاده می\u200cشود.")
  }

  /**
   * RowScope entries fit only in row-scoped content slots (button contents).
   */
  internal val presenceConfirmLabel: @Composable RowScope.() -> Unit = { Text("بله، استفاده شود") }

  internal val reportTitle: @Composable () -> Unit = { Text("گزارش پذیرنده") }

  internal val reportText: @Composable () -> Unit = {
      Text("اگر این پذیرنده کوپن را نپذیرفت یا رفتار نادرستی داشت، گزارش آن برای پشتیبانی ارسال می\u200cشود.")
  }

  /**
   * Closes the presence question without redeeming.
   */
  internal val presenceCancelLabel: @Composable RowScope.() -> Unit = { Text("انصراف") }

  /**
   * Confirms the report dialog, which sends the support ticket.
   */
  internal val reportSendLabel: @Composable RowScope.() -> Unit = { Text("ارسال گزارش") }

  /**
   * contentDescription is null because the title next to the icon carries the meaning.
   */
  internal val presenceIcon: @Composable () -> Unit = { Icon(Icons.Filled.Storefront, contentDescription = null) }

  internal val reportIcon: @Composable () -> Unit = { Icon(Icons.Filled.Flag, contentDescription = null) }

  /**
   * Closes the report dialog without sending anything.
   */
  internal val reportCloseLabel: @Composable RowScope.() -> Unit = { Text("بستن") }
}
