package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

// --- داده‌های قابل اسکن ---

@Serializable
data class PaymentScanData(
    val resolution: ScanResolution? = null,
    val recipientType: String? = null,
    val recipientName: String? = null,
    val merchant: ScanMerchantInfo? = null,
    val amount: String? = null,
    val fee: String? = null,
    val total: String? = null,
    val description: String? = null
)
