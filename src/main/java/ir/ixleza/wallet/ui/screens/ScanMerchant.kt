/*
 * Sends the destination and the amount scaled by ten to the payment scan endpoint, so 1500 goes
 * out as 15000.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.ApiResponse
import ir.ixleza.wallet.data.PaymentScanData
import ir.ixleza.wallet.data.ScanBody
import ir.ixleza.wallet.data.ServiceLocator

internal suspend fun scanMerchant(destination: String, amount: Long): ApiResponse<PaymentScanData> {
    return ServiceLocator.api.paymentScan(ScanBody(destination, amount * 10))
}
