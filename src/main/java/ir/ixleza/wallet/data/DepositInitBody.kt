/*
 * Serializable request body holding only the deposit amount, as a Long.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable data class DepositInitBody(
    val amount: Long,
)
