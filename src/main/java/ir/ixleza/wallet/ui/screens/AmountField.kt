/*
 * Two AmountField overloads for entering a toman amount. The first renders a Long in a numeric
 * text field and turns every edit back into a Long, so the caller owns the only copy of the value.
 * The second serves the redeem dialog: it passes the caller's raw text state and parsed value to
 * AmountInputField and draws whatever that returns.
 */
package ir.ixleza.wallet.ui.screens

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

/**
 * A toman amount shown grouped with Persian digits; 0 shows as an empty field with a "0"
 * placeholder. Edits are normalised to at most 12 Latin digits and handed back as a number. A
 * non-null error marks the field and shows under it.
 */
@Composable
fun AmountField(
    value: Long,
    onValueChange: (Long) -> Unit,
    enabled: Boolean,
    error: String?,
    modifier: Modifier,
) {
    // Value zero renders as empty text, so the placeholder shows. Each edit goes through Fmt.en,
    // keeps only '0'..'9', caps at 12 digits and parses; for example "1,250" becomes 1250. Empty
    // text parses to null and falls back to 0. Twelve digits stay below Long's limit, so parsing
    // cannot overflow.
    OutlinedTextField(
        value = if (value == 0L) "" else Fmt.group(value),
        onValueChange = { v -> onValueChange(Fmt.en(v).filter { it in '0'..'9' }.take(12).toLongOrNull() ?: 0L) },
        modifier = modifier,
        enabled = enabled,
        textStyle = TextStyle(fontSize = 18.sp, textAlign = TextAlign.Center),
        placeholder = { Text("0") },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/**
 * The redeem dialog's form over the caller's raw text and parsed toman value: the field is
 * [AmountInputField]. valid is not drawn here; the redeem button checks it on submit.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun AmountField(valid: Boolean, amount: MutableState<String>, amountToman: Long) {
    // AmountInputField returns a composable lambda, and the trailing () draws it in this
    // composition.
    AmountInputField(amount, amountToman)()
}
