/*
 * Each subclass is one screen of the login flow and carries what that screen needs from earlier
 * steps: the phone number and, once the code is checked, the temporary token. Vanity alone holds
 * card details instead of a phone.
 */
package ir.ixleza.wallet.ui.screens

import ir.ixleza.wallet.data.IdentityNames

/** Steps of the login flow. */
internal sealed class LoginStep {
    data object Phone : LoginStep()
    data class Otp(val phone: String, val reason: OtpReason) : LoginStep()
    /**
     * welcome defaults to null, so callers may omit it.
     */
    data class SetPin(val phone: String, val tempToken: String, val welcome: String? = null) : LoginStep()
    data class BirthDate(val phone: String, val tempToken: String) : LoginStep()
    /**
     * identity may be null, so this step can be built without names.
     */
    data class IdentityConfirm(val phone: String, val tempToken: String, val identity: IdentityNames?) : LoginStep()
    /**
     * memberSinceIso may be null; the other three card fields are always required.
     */
    data class Vanity(
        val cardNumber: String,
        val formatted: String,
        val holderName: String,
        val memberSinceIso: String?,
    ) : LoginStep()
    data class Nc(val phone: String, val tempToken: String) : LoginStep()
    data class Pin(val phone: String) : LoginStep()

    /**
     * Records why an Otp step was entered.
     */
    enum class OtpReason { NO_PIN, RECOVERY, SIGNUP }
}
