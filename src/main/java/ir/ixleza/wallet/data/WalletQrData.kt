/*
 * Carries a wallet QR code payload that kotlinx.serialization can encode and decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding, so absent keys become empty strings or null.
 */
@Serializable
data class WalletQrData(
    val qrCodeDataUrl: String = "",
    val qrData: String = "",
    val phone: String? = null,
    val walletId: String? = null,
    val displayName: String? = null,
    val aliasToken: String? = null,
    val expiresAt: String? = null
)
