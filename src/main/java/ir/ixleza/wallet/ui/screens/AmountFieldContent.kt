/*
 * Edits a shared amount held as plain digits: the field shows raw through Fmt.group, and each edit
 * writes filtered digits back into the same MutableState, so the next recomposition shows the new
 * value.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.ui.Fmt

internal class AmountFieldContent(private val raw: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // raw never holds more than 10 digits, so toLongOrNull always parses it. An empty raw is
        // shown as "" rather than a formatted zero, so the "0" placeholder appears.
        OutlinedTextField(
            value = if (raw.value.isEmpty()) "" else Fmt.group(raw.value.toLongOrNull() ?: 0L),
            // Normalizes the digits, drops everything else and keeps at most 10 digits
            onValueChange = { v -> raw.value = Fmt.en(v).filter { it.isDigit() }.take(10) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 18.sp, textAlign = TextAlign.Center),
            placeholder = { Text("0") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
}
