/*
 * Serializable record pairing a nickname with a target; type defaults to USER_PHONE.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class BeneficiaryBody(
    val nickname: String,
    val type: String = "USER_PHONE",
    val target: String,
)
