/*
 * Lets the user type a pay code by hand in two four-character boxes, plus a one-character box that
 * appears only when needed, and passes the finished code to onContinue. The box strings are joined
 * into body on every recomposition. PayCode.isValidPayCode on that body drives the error border,
 * the status line and whether the continue button is enabled. Focus moves forward when a box fills
 * and back on backspace in an empty box, using three FocusRequesters shared with the CodeBox
 * children. Each CodeBox filters its input before reporting it, so the screen stores only filtered
 * text.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.wallet.data.IxlezaBeep
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.PayActionButton
import ir.ixleza.wallet.ui.components.PayCode
import ir.ixleza.wallet.ui.theme.IxlezaWarning
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** «ورود دستی» — ۸ یا ۹ کاراکتر (حروف بزرگ و ارقام فارسی/انگلیسی). */
@Composable
fun ManualCodeScreen(
    onContinue: (payCode: String) -> Unit,
    onBack: () -> Unit,
) {
    // Tied to this composition, so the delayed onContinue launched from the button is cancelled if
    // the screen leaves composition first.
    val scope = rememberCoroutineScope()

    // دو کادر ۴تایی + یک کادر اختیاری ۱تایی
    var box1 by remember { mutableStateOf("") }
    // Holds at most four characters because its CodeBox caps it with maxLength.
    var box2 by remember { mutableStateOf("") }
    // Only counted in body while thirdRevealed is true, so leftover text here is ignored while the
    // box is hidden.
    var box3 by remember { mutableStateOf("") }
    // Only ever set to true in the code shown, so once the third box appears it stays, even if the
    // first two boxes are shortened again.
    var thirdRevealed by remember { mutableStateOf(false) }
    // Set once by the button and never cleared here, which keeps the button disabled after the
    // first tap.
    var submitted by remember { mutableStateOf(false) }

    // Each requester is attached to one CodeBox, so calling requestFocus on it moves the caret
    // into that box.
    val firstRequester = remember { FocusRequester() }
    val secondRequester = remember { FocusRequester() }
    val thirdRequester = remember { FocusRequester() }

    // Example: box1 "AB12", box2 "CD34" and the third box hidden give the eight-character body
    // "AB12CD34".
    val body = box1 + box2 + if (thirdRevealed) box3 else ""
    val valid = PayCode.isValidPayCode(body)
    // Limited to nine characters, so an invalid but incomplete code gets no red border, only the
    // hint text below.
    val showError = body.length == 9 && !valid

    // ۸ کاراکتر → کادر سوم فعال (فقط در صورتی که کد هنوز معتبر نیست)
    LaunchedEffect(body) {
        // An eight-character body that already validates never reveals the third box, so it can be
        // submitted as is. Only an invalid eight-character body asks for a ninth character. The
        // thirdRevealed check stops the flag from being set again.
        if (body.length == 8 && !PayCode.isValidPayCode(body) && !thirdRevealed) {
            thirdRevealed = true
        }
    }
    // Runs after the composition that first shows the third box, so thirdRequester is already
    // attached to that box when focus is requested.
    LaunchedEffect(thirdRevealed) {
        if (thirdRevealed) thirdRequester.requestFocus()
    }
    // فوکوس اولیه
    LaunchedEffect(Unit) { firstRequester.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowForward,
                    contentDescription = "بازگشت",
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "ورود دستی کد پذیرنده",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(end = 48.dp),
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Icon well
        Surface(
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
        ) {

        }

        Spacer(Modifier.height(12.dp))

        // Tip box
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)),
        ) {

        }

        Spacer(Modifier.height(20.dp))

        // دو کادر کوتاه + یک تایی، چپ‌به‌راست، جداکننده «-»
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr
        ) {
            // Placed inside the LTR provider, so the boxes run left to right even when the
            // surrounding layout is right-to-left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.width(62.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
                ) {

                }
                // Filling the first box moves focus to the second box. Backspace here has nowhere
                // earlier to go, so its handler is empty.
                CodeBox(
                    value = box1,
                    onValueChange = {
                        box1 = it
                        if (it.length == 4) secondRequester.requestFocus()
                    },
                    maxLength = 4,
                    focusRequester = firstRequester,
                    isError = showError,
                    onBackspaceEmpty = { /* ابتدا */ },
                    modifier = Modifier.weight(1f),
                )
                Text("-", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Focus only jumps on to the third box when that box is shown. Backspace on an
                // empty second box returns to the first.
                CodeBox(
                    value = box2,
                    onValueChange = {
                        box2 = it
                        if (it.length == 4 && thirdRevealed) thirdRequester.requestFocus()
                    },
                    maxLength = 4,
                    focusRequester = secondRequester,
                    isError = showError,
                    onBackspaceEmpty = { firstRequester.requestFocus() },
                    modifier = Modifier.weight(1f),
                )
                if (thirdRevealed) {
                    Text("-", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Fixed at 52dp rather than weighted, so showing it narrows the two
                    // four-character boxes instead of widening the row.
                    CodeBox(
                        value = box3,
                        onValueChange = { box3 = it },
                        maxLength = 1,
                        focusRequester = thirdRequester,
                        isError = showError,
                        onBackspaceEmpty = { secondRequester.requestFocus() },
                        modifier = Modifier.width(52.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // وضعیت اعتبار
        when {
            // The branches are tried in order. A complete but invalid nine-character code shows an
            // error, an invalid eight-character code asks for the last character, any valid body
            // shows success, and anything shorter shows the format hint.
            body.length == 9 && !valid -> Text(
                "کد نامعتبر است",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            body.length == 8 && !valid -> Text(
                "اگر کد شما ۹ کاراکتری است، کاراکتر آخر را وارد کنید",
                color = IxlezaWarning,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            valid -> Text(
                "✓ کد معتبر است",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            else -> Text(
                "حروف بزرگ و رقم — ۸ کاراکتر (اعداد فارسی هم پذیرفته می‌شود)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(14.dp))

        // CTA
        val canSubmit = valid && !submitted
        // Enabled only while body validates and nothing has been submitted yet.
        PayActionButton(
            label = "تایید و ادامه",
            enabled = canSubmit,
            submitted = submitted,
            onClick = {
                submitted = true
                scope.launch {
                    // submitted was set before this coroutine started, so repeated taps during the
                    // sound and the 300 ms pause cannot launch a second call.
                    IxlezaBeep.play()
                    delay(300)
                    // Receives body as captured when the button was tapped: the concatenated code
                    // without separators.
                    onContinue(body)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(18.dp))
    }
}

/** یک کادر کوتاه کد — تایپ در خود جعبه، LTR، فقط A-Z و 0-9. */
@Composable
private fun CodeBox(
    value: String,
    onValueChange: (String) -> Unit,
    maxLength: Int,
    focusRequester: FocusRequester,
    isError: Boolean,
    onBackspaceEmpty: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reports only normalized text. The input passes through Fmt.en, is uppercased, is reduced to
    // ASCII digits and A to Z, and is then cut to maxLength. For example, an uppercased "AB-12X"
    // filters to "AB12X" and is cut to "AB12" when maxLength is 4. Emptying a non-empty box, for
    // example by deleting its last character, also calls onBackspaceEmpty, so focus moves to the
    // previous box. A change that filters to the same value is not reported at all.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            val filtered = Fmt.en(raw)
                .uppercase()
                .filter { it in '0'..'9' || it in 'A'..'Z' }
                .take(maxLength)
            if (filtered.length < value.length && filtered.isEmpty()) onBackspaceEmpty()
            if (filtered != value) onValueChange(filtered)
        },
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { ke ->
                if (ke.key == Key.Backspace && value.isEmpty()) {
                    // A hardware Backspace on an already empty box never reaches onValueChange,
                    // because the text cannot change. Handling it here and returning true consumes
                    // the key, and the previous box still gets focus.
                    onBackspaceEmpty()
                    true
                } else false
            },
        textStyle = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "tnum",
            textAlign = TextAlign.Center,
        ),
        isError = isError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
        ),
    )
}
