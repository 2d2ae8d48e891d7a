/*
 * Runs the sign-in wizard as a state machine. LoginFlow owns one MutableState<LoginStep>, each
 * step composable advances it by assigning a new LoginStep, and the when block renders the
 * matching step. Steps key their local state on their LoginStep value with remember(s), so a new
 * value starts fresh. Server calls go through callApi and branch on ApiOutcome Ok, Err and Fail. A
 * successful PIN step passes through completeLogin and then the done callback, which may offer
 * biometric enrollment before onLoggedIn. PinEntry, PinErrorDialog, pinErrorOf and ErrorText are
 * shared with the lock screen.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.Fcm
import ir.ixleza.wallet.data.LoginData
import ir.ixleza.wallet.data.Prefs
import ir.ixleza.wallet.data.ReferralBinder
import ir.ixleza.wallet.data.Session
import ir.ixleza.wallet.data.WalletStatusService
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.Fmt
import ir.ixleza.wallet.ui.components.BankCard
import ir.ixleza.wallet.ui.components.BrandButton
import ir.ixleza.wallet.ui.components.NumPad
import ir.ixleza.wallet.ui.components.PinDots
import ir.ixleza.wallet.ui.components.PinErrorDialogContent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This message is shown for every ApiOutcome.Fail in these screens and on the lock screen, while
 * Err results show the server's own message.
 */
internal const val NET_ERROR = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"

/** A PIN error to show in [PinErrorDialogContent]. */
internal data class PinError(val locked: Boolean, val message: String)

/** Maps a failed PIN check to its dialog (423 is the lock), or null for other failures. */
internal fun pinErrorOf(r: ApiOutcome.Err): PinError? = when {
    /**
     * This matches on the code prefix, so any code starting with HTTP_423 maps to a locked
     * PinError that carries the server message.
     */
    r.code.startsWith("HTTP_423") -> PinError(true, r.message)
    /**
     * A 422 answer gives an unlocked PinError. Any other Err returns null, and callers then show
     * its message inline.
     */
    r.code.startsWith("HTTP_422") -> PinError(false, r.message)
    else -> null
}

/** Saves the session of a login answer and starts what a signed-in app runs. */
internal fun completeLogin(ctx: Context, data: LoginData) {
    // The session is stored first, before device registration, referral binding and the start of
    // the status service.
    Session.save(data.accessToken, data.refreshToken)
    Fcm.registerDevice()
    ReferralBinder.bind()
    WalletStatusService.start(ctx)
}

/**
 * The login flow of [ir.ixleza.wallet.ui.AppPhase.Login]: phone, then PIN for a user with one, else
 * OTP; a new user goes on through national code, birth date and identity to a new PIN and card.
 */
@Composable
internal fun LoginFlow(onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    // This state drives the whole wizard: step composables advance it by assignment, and the when
    // block below renders whatever it holds.
    val step = remember { mutableStateOf<LoginStep>(LoginStep.Phone) }
    // done sets this instead of finishing, so the biometric enrollment dialog shows first.
    val offerBio = remember { mutableStateOf(false) }
    // Signed in: offer biometric login once where the device has it, then go on.
    val done: () -> Unit = {
        if (!Prefs.biometric && canUseBiometric(ctx)) offerBio.value = true else onLoggedIn()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (val s = step.value) {
            LoginStep.Phone -> PhoneStep(step)
            is LoginStep.Otp -> OtpStep(s, step)
            is LoginStep.Nc -> NcStep(s, step)
            is LoginStep.BirthDate -> BirthDateStep(s, step)
            is LoginStep.IdentityConfirm -> IdentityStep(s, step)
            is LoginStep.SetPin -> SetPinStep(s, step, done)
            is LoginStep.Pin -> PinStep(s, step, done)
            is LoginStep.Vanity -> {
                Text("کارت شما صادر شد", style = MaterialTheme.typography.titleLarge)
                // A new account starts from a zero balance, and memberSince is the user's
                // createdAt from the setPin answer.
                BankCard(balance = "0", cardNumber = s.cardNumber, holderName = s.holderName, memberSince = s.memberSinceIso)
                Text(s.formatted, fontSize = 13.sp)
                BrandButton("ورود به کیف پول", done, Modifier.fillMaxWidth())
            }
        }
    }
    // Enabling, dismissing and the dialog's close action all end in onLoggedIn, so the offer never
    // blocks sign-in.
    if (offerBio.value) {
        // bio is handed to promptBiometric, which runs before onLoggedIn in onEnable.
        val bio = remember { mutableStateOf(false) }
        Dialog(onDismissRequest = onLoggedIn) {
            Surface(shape = MaterialTheme.shapes.large) {
                BiometricEnrollDialogContent(
                    onEnable = { promptBiometric(ctx, bio); onLoggedIn() },
                    onDismiss = onLoggedIn,
                )
            }
        }
    }
}

/**
 * Typed text goes through Fmt.en, then keeps only ASCII digits and '/', and is cut to max
 * characters. For example, 1370/05/12 is exactly 10 characters, the birth date limit, so an 11th
 * character is dropped.
 */
@Composable
private fun DigitsField(value: MutableState<String>, label: String, tag: String, max: Int) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = Fmt.en(it).filter { c -> c in '0'..'9' || c == '/' }.take(max) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
internal fun ErrorText(error: String?) {
    // Nothing is emitted for null, so steps can place this unconditionally and clear an error by
    // setting it to null.
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}

@Composable
private fun PhoneStep(step: MutableState<LoginStep>) {
    val scope = rememberCoroutineScope()
    // The field is prefilled from the last phone used, which next writes before each check.
    val phone = remember { mutableStateOf(Prefs.lastPhone.orEmpty()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val next: () -> Unit = next@{
        val p = phone.value
        // The number must be exactly 11 digits and start with 09, as in 09121234567.
        if (!p.matches(Regex("^09\\d{9}$"))) { error.value = "شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود"; return@next }
        if (loading.value) return@next
        // The number is saved before the request, so the lock screen and the next visit see it
        // even if the check fails.
        Prefs.lastPhone = p
        loading.value = true
        error.value = null
        scope.launch {
            // An existing user with a PIN goes to the PIN step. An existing user without one gets
            // an OTP with NO_PIN, and an unknown number gets one with SIGNUP.
            when (val r = callApi { authCheck(p) }) {
                is ApiOutcome.Ok -> step.value = when {
                    r.data.exists && r.data.hasPin -> LoginStep.Pin(p)
                    r.data.exists -> LoginStep.Otp(p, LoginStep.OtpReason.NO_PIN)
                    else -> LoginStep.Otp(p, LoginStep.OtpReason.SIGNUP)
                }
                is ApiOutcome.Err -> error.value = r.message
                is ApiOutcome.Fail -> error.value = NET_ERROR
            }
            loading.value = false
        }
    }
    Text("ورود یا ثبت‌نام", style = MaterialTheme.typography.titleLarge)
    Text("شماره موبایل خود را وارد کنید", fontSize = 13.sp)
    PhoneField(phone.value, { phone.value = it }, !loading.value, Modifier.fillMaxWidth().testTag("phone"), ImeAction.Done, next)
    ErrorText(error.value)
    BrandButton("ادامه", next, Modifier.fillMaxWidth())
    Card(Modifier.fillMaxWidth()) { LoginFlowSlots.signupHint() }
}

@Composable
private fun OtpStep(s: LoginStep.Otp, step: MutableState<LoginStep>) {
    val scope = rememberCoroutineScope()
    // Keyed on s, so each new Otp step value, such as after going back and re-entering, starts
    // with fresh state.
    val sending = remember(s) { mutableStateOf(false) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    val devOtp = remember(s) { mutableStateOf<String?>(null) }
    val cooldown = remember(s) { mutableStateOf(0) }
    val code = remember(s) { mutableStateOf("") }
    val verifying = remember(s) { mutableStateOf(false) }
    // The first code is sent as soon as the step appears; the resend button calls the same helper.
    LaunchedEffect(s) { sendOtpFromStep(s.phone, sending, error, devOtp, cooldown) }
    // Keyed on the value, this effect restarts after each decrement. If sendOtpFromStep sets 60,
    // the effect waits a second, sets 59, restarts, and so on, and does nothing once the value
    // reaches 0.
    LaunchedEffect(cooldown.value) {
        if (cooldown.value > 0) { delay(1_000); cooldown.value-- }
    }
    IconButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.otpBackIcon)
    Text("کد پیامک‌شده به ${Fmt.fa(s.phone)} را وارد کنید", fontSize = 14.sp)
    DigitsField(code, "کد تأیید", "otp", 6)
    // Only sendOtpFromStep fills devOtp; the tag lets UI tests read the code.
    devOtp.value?.let { Text("کد آزمایشی: $it", fontSize = 12.sp, modifier = Modifier.testTag("devOtp")) }
    ErrorText(error.value)
    BrandButton("تأیید", {
        // At least four characters are needed and at most six fit the field; the verifying flag
        // drops repeated taps while a check runs.
        if (!verifying.value && code.value.length >= 4) {
            verifying.value = true
            error.value = null
            scope.launch {
                when (val r = callApi { verifyOtp(s.phone, code.value) }) {
                    is ApiOutcome.Ok -> step.value = if (r.data.stage == "SIGNUP") {
                        LoginStep.Nc(s.phone, r.data.tempToken)
                    } else {
                        LoginStep.SetPin(s.phone, r.data.tempToken)
                    }
                    is ApiOutcome.Err -> error.value = r.message
                    is ApiOutcome.Fail -> error.value = NET_ERROR
                }
                verifying.value = false
            }
        }
    }, Modifier.fillMaxWidth())
    // Resending is disabled while the cooldown runs or a send is in flight.
    TextButton(
        onClick = { scope.launch { sendOtpFromStep(s.phone, sending, error, devOtp, cooldown) } },
        enabled = cooldown.value == 0 && !sending.value,
    ) {
        Text(if (cooldown.value > 0) "ارسال دوباره تا ${Fmt.fa(cooldown.value)} ثانیه" else "ارسال دوبارهٔ کد", fontSize = 13.sp)
    }
    // Only a recovery OTP, reached from the PIN step's forgot link, offers a way back to PIN
    // entry.
    if (s.reason == LoginStep.OtpReason.RECOVERY) {
        TextButton(onClick = { step.value = LoginStep.Pin(s.phone) }, content = LoginFlowSlots.backToPinLabel)
    }
    TextButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.changeNumberLabel)
}

@Composable
private fun NcStep(s: LoginStep.Nc, step: MutableState<LoginStep>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember(s) { mutableStateOf(false) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    val nc = remember(s) { mutableStateOf("") }
    // Back restarts at the phone step, not at the OTP step.
    IconButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.ncBackIcon)
    Text("کد ملی", style = MaterialTheme.typography.titleLarge)
    Text("کد ملی صاحب این سیم‌کارت را وارد کنید", fontSize = 13.sp)
    DigitsField(nc, "کد ملی ۱۰ رقمی", "nc", 10)
    ErrorText(error.value)
    BrandButton("ادامه", {
        if (!loading.value) scope.launch {
            // verifyNc handles the request and the loading and error states. Its first callback
            // passes a new temp token into BirthDate, and the other restarts the flow at Phone.
            verifyNc(s.phone, s.tempToken, loading, error, nc, { t -> step.value = LoginStep.BirthDate(s.phone, t) }, { step.value = LoginStep.Phone }, ctx)
        }
    }, Modifier.fillMaxWidth())
}

@Composable
private fun BirthDateStep(s: LoginStep.BirthDate, step: MutableState<LoginStep>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember(s) { mutableStateOf(false) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    val bd = remember(s) { mutableStateOf("") }
    IconButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.birthDateBackIcon)
    LoginFlowSlots.birthDateIcon()
    Text("تاریخ تولد", style = MaterialTheme.typography.titleLarge)
    Card(Modifier.fillMaxWidth()) { LoginFlowSlots.birthDateNotice() }
    // Ten characters fit a date typed in the labelled form, using digits and slashes only.
    DigitsField(bd, "تاریخ تولد (۱۳۷۰/۰۵/۱۲)", "birthDate", 10)
    ErrorText(error.value)
    BrandButton("استعلام", {
        if (!loading.value) scope.launch {
            // The third callback argument is ignored; only the new temp token and the identity
            // move on to confirmation.
            submitBirthDate(s.phone, bd.value, s.tempToken, { t, identity, _ ->
                step.value = LoginStep.IdentityConfirm(s.phone, t, identity)
            }, ctx, { step.value = LoginStep.Phone }, loading, error)
        }
    }, Modifier.fillMaxWidth())
}

@Composable
private fun IdentityStep(s: LoginStep.IdentityConfirm, step: MutableState<LoginStep>) {
    // Joins whichever name parts are present. If both are missing, the name is blank and welcome
    // becomes null, so SetPinStep skips both the welcome line and the card screen.
    val name = listOfNotNull(s.identity?.firstName, s.identity?.lastName).joinToString(" ").trim()
    LoginFlowSlots.identityIcon()
    Text("هویت شما", style = MaterialTheme.typography.titleLarge)
    Text(name, fontSize = 18.sp)
    Text("حساب شما با این نام ساخته می‌شود.", fontSize = 13.sp)
    BrandButton("تأیید و ادامه", { step.value = LoginStep.SetPin(s.phone, s.tempToken, name.ifBlank { null }) }, Modifier.fillMaxWidth())
    TextButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.changeNumberLabel)
}

/** PIN dots and the number pad; [onFull] gets the four digits. */
@Composable
internal fun PinEntry(pin: MutableState<String>, busy: Boolean, error: Boolean, onFull: (String) -> Unit) {
    PinDots(pin.value.length, error = error)
    Spacer(Modifier.height(8.dp))
    NumPad(
        onKey = { d ->
            if (pin.value.length < 4) {
                // Keys beyond the fourth are ignored, so the caller must clear pin after handling
                // onFull before new input is accepted.
                pin.value += d
                // onFull fires exactly once per fill, on the key that adds the fourth digit.
                if (pin.value.length == 4) onFull(pin.value)
            }
        },
        isLoading = busy,
        onBackspace = { pin.value = pin.value.dropLast(1) },
    )
}

@Composable
private fun SetPinStep(s: LoginStep.SetPin, step: MutableState<LoginStep>, done: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null while the first entry is awaited; once it holds a PIN, the next four digits are
    // the confirmation.
    val first = remember(s) { mutableStateOf<String?>(null) }
    val pin = remember(s) { mutableStateOf("") }
    val busy = remember(s) { mutableStateOf(false) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    s.welcome?.let { Text("$it، خوش آمدید", style = MaterialTheme.typography.titleMedium) }
    Text(if (first.value == null) "رمز ۴ رقمی خود را تعیین کنید" else "رمز را دوباره وارد کنید", fontSize = 15.sp)
    ErrorText(error.value)
    PinEntry(pin, busy.value, error.value != null) { p ->
        val f = first.value
        // For example, 1234 then 1234 calls setPin, while 1234 then 4321 clears both entries and
        // asks for a new PIN with a mismatch error.
        if (f == null) {
            first.value = p
            pin.value = ""
            error.value = null
        } else if (f != p) {
            first.value = null
            pin.value = ""
            error.value = "رمز و تکرار آن یکسان نیستند؛ دوباره تعیین کنید"
        } else {
            busy.value = true
            scope.launch {
                when (val r = callApi { setPin(s.phone, p, s.tempToken) }) {
                    is ApiOutcome.Ok -> {
                        val d = r.data
                        // The session is saved before either branch, so both the card screen and
                        // done run signed in.
                        completeLogin(ctx, d)
                        val card = d.vanityCard
                        // A new account sees its card first; a reset PIN goes straight in.
                        if (s.welcome != null && card != null) {
                            val holder = listOfNotNull(d.user.firstName, d.user.lastName).joinToString(" ")
                            step.value = LoginStep.Vanity(card.cardNumber, card.formatted, holder, d.user.createdAt)
                        } else {
                            done()
                        }
                    }
                    is ApiOutcome.Err -> {
                        // A 401 answer restarts the whole flow at the phone step; other Err codes
                        // keep the user here and show the message.
                        if (r.code.startsWith("HTTP_401")) step.value = LoginStep.Phone
                        error.value = r.message
                    }
                    is ApiOutcome.Fail -> error.value = NET_ERROR
                }
                // Every outcome, including a failure, restarts entry from the first PIN.
                first.value = null
                pin.value = ""
                busy.value = false
            }
        }
    }
}

@Composable
private fun PinStep(s: LoginStep.Pin, step: MutableState<LoginStep>, done: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pin = remember(s) { mutableStateOf("") }
    val busy = remember(s) { mutableStateOf(false) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    val pinError = remember(s) { mutableStateOf<PinError?>(null) }
    // Set when the server asks for the code it texted for a new device: (pin, message, dev code).
    val gate = remember(s) { mutableStateOf<Triple<String, String?, String?>?>(null) }
    val code = remember(s) { mutableStateOf("") }
    // Both calls share this handler. A device-verification answer stores the PIN, the server's
    // message and its dev code in gate, which switches the screen to code entry; any other Ok
    // answer signs in.
    val handle: (ApiOutcome<LoginData>, String) -> Unit = { r, p ->
        when (r) {
            is ApiOutcome.Ok -> if (r.data.deviceVerificationRequired == true) {
                gate.value = Triple(p, r.data.message, r.data.devOtp)
            } else {
                completeLogin(ctx, r.data)
                done()
            }
            is ApiOutcome.Err -> pinErrorOf(r)?.let { pinError.value = it } ?: run { error.value = r.message }
            is ApiOutcome.Fail -> error.value = NET_ERROR
        }
        pin.value = ""
        busy.value = false
    }
    // busy is set and the error cleared before the launch, and every outcome of block reaches
    // handle, which resets busy and the pin.
    val call: (suspend () -> ApiResponse<LoginData>, String) -> Unit = { block, p ->
        busy.value = true
        error.value = null
        scope.launch { handle(callApi(block), p) }
    }
    IconButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.pinBackIcon)
    // The triple is read once into g so both branches see the same value during this composition.
    val g = gate.value
    if (g == null) {
        Text("رمز ورود", style = MaterialTheme.typography.titleLarge)
        Text(Fmt.fa(s.phone), fontSize = 13.sp)
        ErrorText(error.value)
        // The first check may answer with deviceVerificationRequired instead of tokens.
        PinEntry(pin, busy.value, pinError.value != null) { p -> call({ pinVerifyForDeviceGate(s.phone, p) }, p) }
        TextButton(onClick = { step.value = LoginStep.Otp(s.phone, LoginStep.OtpReason.RECOVERY) }, content = LoginFlowSlots.forgotPinLabel)
    } else {
        Text("تأیید دستگاه جدید", style = MaterialTheme.typography.titleLarge)
        g.second?.let { Text(it, fontSize = 13.sp) }
        DigitsField(code, "کد تأیید دستگاه", "deviceCode", 6)
        g.third?.let { Text("کد آزمایشی: $it", fontSize = 12.sp, modifier = Modifier.testTag("devOtp")) }
        ErrorText(error.value)
        // This reuses the PIN saved in gate together with the texted code, since the pin field was
        // cleared after the first call.
        BrandButton("تأیید", { if (!busy.value) call({ pinVerifyWithDeviceCode(s.phone, g.first, code.value) }, g.first) }, Modifier.fillMaxWidth())
    }
    TextButton(onClick = { step.value = LoginStep.Phone }, content = LoginFlowSlots.changeNumberLabel)
    PinErrorDialog(pinError)
}

/** The dialog of the PIN error in [pinError], if any; closing it clears it. */
@Composable
internal fun PinErrorDialog(pinError: MutableState<PinError?>) {
    // Dismissing the dialog and the content's own close action both set pinError to null, which
    // removes the dialog on the next recomposition.
    pinError.value?.let { e ->
        Dialog(onDismissRequest = { pinError.value = null }) {
            Surface(shape = MaterialTheme.shapes.large) {
                PinErrorDialogContent(e.locked, e.message) { pinError.value = null }
            }
        }
    }
}
