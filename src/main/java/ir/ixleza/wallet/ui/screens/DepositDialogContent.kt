/*
 * Renders the body of a top-up dialog in which the user enters a credit amount in toman or picks a
 * preset, then confirms. The caller supplies three pieces of mutable state, which the UI reads and
 * writes directly: the typed text, a busy flag and an error message. Confirming parses the text,
 * converts it to rial and checks it against a minimum. Valid amounts go to submitDeposit on the
 * caller's coroutine scope, along with the same state and the dismiss callback.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.components.ErrorBanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three MutableState fields belong to the caller, so writes made here are seen by every
 * composable that reads them.
 */
internal class DepositDialogContent(
    private val raw: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Being an operator invoke, an instance is rendered as DepositDialogContent(...)(). It
     * recomposes whenever raw, busy or err changes, because it reads their values.
     */
    @Composable
    operator fun invoke() {
        // imePadding follows the scroll and padding modifiers, so the column makes room for the
        // on-screen keyboard while still scrolling.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp).imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("افزایش اعتبار", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "مبلغ به تومان وارد کنید. حداقل ۱۰٬۰۰۰ تومان",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(14.dp))
            // The amount field is forced to left-to-right layout whatever direction the
            // surrounding dialog uses.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // The field shares the same raw state that the preset buttons and confirmDeposit
                // use.
                AmountFieldContent(raw)()
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Presets are in toman and replace the typed text outright. For example, 50_000
                // writes "50000", which confirmDeposit turns into 500,000 rial.
                listOf(50_000L, 100_000L, 200_000L).forEach { amount ->
                    OutlinedButton(
                        onClick = { raw.value = amount.toString() },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                        shape = RoundedCornerShape(10.dp)
                    ) { DepositAmountLabel(amount) }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "شما به درگاه پرداخت ملت منتقل می‌شوید",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
            // The banner appears only while err holds a message. submitDeposit receives err, so it
            // can set or clear it.
            if (err.value != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(err.value!!)
            }
            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel is disabled while busy, so this button cannot close the dialog during a
                // submission.
                TextButton(
                    onClick = onDismiss,
                    enabled = !busy.value,
                    content = { Text("انصراف") }
                )
                // The confirm button and DepositButtonContent read the same busy state.
                Button(
                    onClick = { confirmDeposit() },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) { DepositButtonContent(busy) }
            }
        }
    }

    private fun confirmDeposit() {
        // Empty or non-numeric text becomes 0. For example, "12a" becomes 0 and is rejected below.
        val amountToman = raw.value.toLongOrNull() ?: 0L
        // For example, 10000 toman becomes 100,000 rial, which exactly meets the minimum.
        val amountRial = amountToman * 10
        // The cutoff is in rial: 100,000 rial is the 10,000 toman minimum that the dialog states.
        // Zero and negative amounts also stop here.
        if (amountRial < 100_000) {
            Toast.makeText(context, "حداقل مبلغ افزایش اعتبار ۱۰,۰۰۰ تومان است", Toast.LENGTH_SHORT)
                .show()
            return
        }
        // The coroutine runs on the caller's scope, so its lifetime follows that scope rather than
        // this object, and it is passed the amount in rial.
        scope.launch { submitDeposit(context, onDismiss, busy, err, amountRial) }
    }
}
