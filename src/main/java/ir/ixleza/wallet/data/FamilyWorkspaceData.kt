/*
 * Serializable workspace data; absent fields decode to no beneficiaries and amount bounds of
 * 10,000 to 50,000,000 toman.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyWorkspaceData(
    val beneficiaries: List<Beneficiary> = emptyList(),
    val minAmountToman: Long = 10_000,
    val maxAmountToman: Long = 50_000_000,
)
