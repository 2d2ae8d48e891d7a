package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

// ─── Auth: OTP Verify response ────────────────────────────────────────────────

@Serializable
data class OtpVerifyData(
    val stage: String = "",
    val message: String = "",
    val tempToken: String = "",
)
