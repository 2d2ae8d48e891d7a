/*
 * Serializable top-up payload: phone, amount in toman, and an optional note that defaults to null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyTopupBody(
    val phone: String,
    val amountToman: Long,
    val note: String? = null,
)
