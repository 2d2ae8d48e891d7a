/*
 * Renders the centered, single-line amount field on a number keyboard. The typed text lives in the
 * caller's amount state, while the parsed value arrives separately as amountToman, so the helper
 * line shows whatever the caller last computed from that text.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.theme.IxlezaSuccess

/**
 * amountToman is only read for the supporting text and is never derived here. Zero or any negative
 * value shows the instruction hint instead of the spelled-out amount.
 */
internal class AmountInputField(
    private val amount: MutableState<String>,
    private val amountToman: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each edit keeps at most 12 digits, so separators and letters drop out and a pasted
        // 13-digit run keeps its first 12. The words line is given amountToman times 10, so 2500
        // becomes "25000".
        OutlinedTextField(amount.value, { input ->
            // Normalize the digits with Fmt.en, then keep digits only, at most 12.
            amount.value = Fmt.en(input).filter { it.isDigit() }.take(12)
        }, Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
                textAlign = TextAlign.Center,
            ),
            suffix = { Text("تومان") },
            supportingText = {
                if (amountToman > 0) Text(
                    Fmt.tomanWords((amountToman * 10).toString()),
                    color = IxlezaSuccess, fontSize = 10.5.sp
                ) else Text(
                    "مبلغ را به تومان و فقط با رقم وارد کنید", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp
                )
            },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    }
}
