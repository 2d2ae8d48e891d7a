/*
 * Holds a signed-in user's profile, wallet and merchant references as a kotlinx.serialization
 * record; since every property has a default, a payload missing any key still decodes, falling
 * back to empty strings, nulls, "USER", "ACTIVE" or false.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** User object */
@Serializable
data class MeUser(
    val id: String = "",
    val phone: String = "",
    val firstName: String? = null,
    val lastName: String? = null,
    val role: String = "USER",
    val status: String = "ACTIVE",
    val nationalCodeMasked: String? = null,
    val nationalCode: String? = null,
    val fatherName: String? = null,
    val birthDate: String? = null,
    val identityVerifiedAt: String? = null,
    val username: String? = null,
    val lastLoginAt: String? = null,
    val inviteCode: String? = null,
    val cardNumber: String? = null,
    val cardNumberMasked: String? = null,
    val hasPin: Boolean = false,
    val createdAt: String? = null,
    val wallet: WalletInfo? = null,
    val merchant: MerchantRef? = null,
) {
    /**
     * Drops null name parts before joining, so firstName "A" with lastName null gives "A" with no
     * trailing space; if both are null, or both are empty (giving " "), the blank result falls
     * back to phone.
     */
    val fullName: String get() = listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { phone }
}
