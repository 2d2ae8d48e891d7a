/*
 * Drives a two-mode redeem dialog from local Compose state: a step string, the chosen merchant,
 * the typed codes and amount, and busy flags. The step starts at "confirm" when a preset merchant
 * is given and at "pick" otherwise. Typing a merchant code triggers a debounced lookup that fills
 * merchant. The presence dialog's confirm button launches redeem(), and the report dialog files a
 * support ticket about the current merchant. RedeemDialogBody receives every state object, so it
 * shares them with this function.
 */
package ir.ixleza.wallet.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ir.ixleza.wallet.data.AcceptedMerchant
import ir.ixleza.wallet.data.ApiOutcome
import ir.ixleza.wallet.data.CreateTicketBody
import ir.ixleza.wallet.data.RedeemBody
import ir.ixleza.wallet.data.ServiceLocator
import ir.ixleza.wallet.data.Voucher
import ir.ixleza.wallet.data.callApi
import ir.ixleza.wallet.ui.screens.RedeemDialogSlots as Slots
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Requires at least eight characters, each an uppercase Latin letter, digit or hyphen: "AB12-CD3"
 * passes, while "ab12-cd3" and the seven-character "AB12CD3" fail.
 */
private val COUPON_CODE = Regex("^[A-Z0-9-]{8,}$")

/**
 * Redeems [voucher] at a merchant (achievement path), or a typed coupon code at a typed merchant
 * code with an amount (code path, [voucher] null). A typed merchant code is looked up with
 * `GET public/merchant/{code}`; the presence question comes before `POST vouchers/redeem`.
 */
@Composable
internal fun RedeemDialog(voucher: Voucher?, preset: AcceptedMerchant?, onDismiss: () -> Unit, onRedeemed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isAchievement = voucher != null
    val step = remember { mutableStateOf(if (preset != null) "confirm" else "pick") }
    val merchant = remember { mutableStateOf(preset?.toPick()) }
    val merchantCode = remember { mutableStateOf(preset?.merchantCode.orEmpty()) }
    val lookupError = remember { mutableStateOf<String?>(null) }
    val lookupBusy = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val presenceOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Empty or unparsable input counts as 0, e.g. "" or "12a" both give 0. The body receives
    // amountToman > 0 as a flag.
    val amountToman = amount.value.toLongOrNull() ?: 0L

    // A typed code is looked up once typing pauses; a merchant picked from the list is kept.
    LaunchedEffect(merchantCode.value) {
        // Each change to merchantCode cancels the previous run, so the delay below acts as a 400
        // ms debounce: only a code left unchanged that long is looked up.
        val c = merchantCode.value
        // The code equals the picked or preset merchant's code, so the merchant is kept and no
        // lookup runs.
        if (merchant.value?.code == c) return@LaunchedEffect
        merchant.value = null
        lookupError.value = null
        // A code shorter than six characters clears the merchant and the error without sending a
        // request.
        if (c.length < 6) return@LaunchedEffect
        delay(400)
        lookupBusy.value = true
        try {
            // Found stores the merchant and, in achievement mode, moves straight to the confirm
            // step. NotFound shows the server's message or a default. Silent leaves both the
            // merchant and the error empty.
            when (val r = lookupMerchant(c)) {
                is MerchantLookup.Found -> { merchant.value = r.merchant.toPick(c); if (isAchievement) step.value = "confirm" }
                is MerchantLookup.NotFound -> lookupError.value = r.message ?: "پذیرنده پیدا نشد"
                MerchantLookup.Silent -> Unit
            }
        } finally {
            // This also runs on cancellation, so a lookup cut short by new typing never leaves the
            // spinner on.
            lookupBusy.value = false
        }
    }

    fun redeem() = scope.launch {
        busy.value = true
        // Achievement mode sends the voucher code with the picked merchant's code, or with the
        // typed code when no merchant is picked. Code mode sends the typed coupon, the typed
        // merchant code and the amount as a decimal string.
        val body = if (voucher != null) RedeemBody(voucher.code, merchant.value?.code ?: merchantCode.value)
        else RedeemBody(code.value, merchantCode.value, amountToman.toString())
        // One key per attempt: a new confirmation is a new attempt.
        val key = UUID.randomUUID().toString()
        // Every outcome shows a toast, and only Ok calls onRedeemed.
        when (val r = callApi { ServiceLocator.api.voucherRedeem(key, body) }) {
            is ApiOutcome.Ok -> {
                toastOnMainThread(context, "کوپن با موفقیت استفاده شد")
                onRedeemed()
            }
            is ApiOutcome.Err -> toastOnMainThread(context, r.message)
            is ApiOutcome.Fail -> toastOnMainThread(context, "ارتباط با سرور برقرار نشد")
        }
        // Cleared after any of the three outcomes, which allows the dialog to be dismissed again.
        busy.value = false
    }

    // Back presses and taps outside are ignored while a redeem is in progress.
    Dialog(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            RedeemDialogBody(
                isAchievement, voucher, step, merchant, merchantCode, lookupError, lookupBusy, context, busy,
                presenceOpen, reportOpen, code, amountToman > 0, amount, amountToman, onDismiss, COUPON_CODE.matches(code.value),
            )
        }
    }
    // Confirming closes the question before calling redeem(); cancelling or dismissing only closes
    // it.
    if (presenceOpen.value) AlertDialog(
        onDismissRequest = { presenceOpen.value = false },
        icon = Slots.presenceIcon,
        title = Slots.presenceTitle,
        text = Slots.presenceText,
        confirmButton = { TextButton(onClick = { presenceOpen.value = false; redeem() }, content = Slots.presenceConfirmLabel) },
        dismissButton = { TextButton(onClick = { presenceOpen.value = false }, content = Slots.presenceCancelLabel) },
    )
    if (reportOpen.value) AlertDialog(
        onDismissRequest = { reportOpen.value = false },
        icon = Slots.reportIcon,
        title = Slots.reportTitle,
        text = Slots.reportText,
        confirmButton = {
            TextButton(onClick = {
                reportOpen.value = false
                val m = merchant.value
                scope.launch {
                    // m is read when the button is clicked. A null merchant leaves the name and
                    // code empty in the ticket text.
                    val r = callApi {
                        ServiceLocator.api.ticketCreate(CreateTicketBody("گزارش پذیرنده", "GENERAL", "گزارش پذیرنده ${m?.name.orEmpty()} (${m?.code.orEmpty()}) هنگام استفاده از کوپن"))
                    }
                    toastOnMainThread(context, if (r is ApiOutcome.Ok) "گزارش ارسال شد" else "ارسال گزارش ناموفق بود")
                }
            }, content = Slots.reportSendLabel)
        },
        dismissButton = { TextButton(onClick = { reportOpen.value = false }, content = Slots.reportCloseLabel) },
    )
}
