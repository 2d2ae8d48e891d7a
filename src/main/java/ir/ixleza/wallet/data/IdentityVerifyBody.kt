/*
 * Serializable payload pairing a phone number and birth date with a temporary token.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyBody(
    val phone: String,
    val birthDate: String,
    val tempToken: String
)
