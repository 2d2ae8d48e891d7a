package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.IdentityNames

/** Steps of the login flow shown by the lock screen. */
internal sealed class LStep {
    data object Phone : LStep()
    data class Otp(val phone: String, val reason: OtpReason) : LStep()
    /**
     * welcome defaults to null, so callers may omit it.
     */
    data class SetPin(val phone: String, val tempToken: String, val welcome: String? = null) : LStep()
    data class BirthDate(val phone: String, val tempToken: String) : LStep()
    /**
     * identity may be null, so this step can be built without names.
     */
    data class IdentityConfirm(val phone: String, val tempToken: String, val identity: IdentityNames?) : LStep()
    data class Vanity(
        val cardNumber: String,
        val formatted: String,
        val holderName: String,
        val memberSinceIso: String?,
    ) : LStep()
    data class Nc(val phone: String, val tempToken: String) : LStep()
    data class Pin(val phone: String) : LStep()

    /**
     * Records why an Otp step was entered.
     */
    enum class OtpReason { NO_PIN, RECOVERY, SIGNUP }
}
