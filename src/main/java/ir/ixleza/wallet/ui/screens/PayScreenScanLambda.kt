package ir.ixleza.wallet.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ir.ixleza.wallet.data.PaymentScanData
import kotlinx.coroutines.CoroutineScope

/**
 * Each call forwards the captured values plus the scan result to onPaymentScanned, positionally
 * with the result last, so this order must match that function's parameters. amount, destination
 * and merchantName are fixed at construction, while the states are read whenever invoked.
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
