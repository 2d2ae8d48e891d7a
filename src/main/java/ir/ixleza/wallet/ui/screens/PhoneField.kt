/*
 * Renders a single-line text field with a phone keyboard that cleans each edit before passing it
 * up, so the caller's state holds only Latin digits and never more than 11 of them.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ir.ixleza.wallet.ui.Fmt

/**
 * A mobile-number field. Input is normalised to Latin digits and cut to the 11 digits of an Iranian
 * mobile number (09…); the caller checks the pattern. The IME key runs onImeDone.
 */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    imeAction: ImeAction,
    onImeDone: () -> Unit,
) {
    // Fmt.en runs before the digit filter so digits in other scripts survive it. Signs and
    // separators are dropped, and take(11) keeps the first 11, e.g. "+98 912-345-6789" becomes
    // "98912345678". Both the Done and Next IME actions call onImeDone, whichever imeAction is
    // set.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(Fmt.en(it).filter { c -> c in '0'..'9' }.take(11)) },
        modifier = modifier,
        enabled = enabled,
        placeholder = { Text("09xxxxxxxxx") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onImeDone() }, onNext = { onImeDone() }),
    )
}
