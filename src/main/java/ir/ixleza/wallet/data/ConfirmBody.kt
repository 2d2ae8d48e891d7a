package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Body of payment confirm; amount is in rial, and null description and geo are left out.
 */
@Serializable
data class ConfirmBody(
    val destination: String,
    val amount: Long,
    val description: String? = null,
    val geo: GeoBody? = null,
)
