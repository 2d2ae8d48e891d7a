/*
 * Adapts scan handling to a plain (PaymentScanData) -> Unit callback. PayScreenScanLambda captures
 * the screen's values, states, scope and launcher when it is built, and each invoke passes them
 * with the scan result to onPaymentScanned. The states are star-projected and cast back before
 * assignment, so the caller must supply an errorState holding String? and a sheetState holding
 * PaymentScanData?.
 */
package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.PaymentScanData
import kotlinx.coroutines.CoroutineScope

/**
 * The Long and String fields are fixed when the instance is built. The MutableState fields are
 * shared references into the caller's state.
 */
private class PayScreenScanLambda(
    private val amount: Long,
    private val destination: String,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val destinationState: MutableState<*>,
    private val destBodyState: MutableState<*>,
    private val amountState: MutableState<*>,
    private val codeState: MutableState<*>,
    private val scope: CoroutineScope,
    private val onResult: () -> Unit,
    private val errorState: MutableState<*>,
    private val merchantName: String,
    private val sheetState: MutableState<*>,
) : (PaymentScanData) -> Unit {
    override fun invoke(scanResult: PaymentScanData) {
        onPaymentScanned(
            amount,
            destination,
            context,
            launcher,
            destinationState,
            destBodyState,
            amountState,
            codeState,
            scope,
            onResult,
            errorState,
            merchantName,
            sheetState,
            scanResult,
        )
    }
}

/**
 * That version's scan result handler. As in PayScreen's merchant check, a scan that names neither a
 * merchant nor a recipient is an unknown code; a known one opens the confirmation sheet on its data.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun onPaymentScanned(
    amount: Long,
    destination: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<*, *>,
    destinationState: MutableState<*>,
    destBodyState: MutableState<*>,
    amountState: MutableState<*>,
    codeState: MutableState<*>,
    scope: CoroutineScope,
    onResult: () -> Unit,
    errorState: MutableState<*>,
    merchantName: String,
    sheetState: MutableState<*>,
    scanResult: PaymentScanData,
) {
    // Each scan sets exactly one of the two states. A result with only recipientName and no
    // merchant still opens the sheet.
    if (scanResult.merchant == null && scanResult.recipientName == null) {
        (errorState as MutableState<String?>).value = "چنین پذیرنده\u200cای وجود ندارد"
    } else {
        (sheetState as MutableState<PaymentScanData?>).value = scanResult
    }
}
