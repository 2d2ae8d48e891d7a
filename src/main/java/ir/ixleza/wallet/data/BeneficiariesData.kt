package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The user's saved beneficiaries.
 */
@Serializable
data class BeneficiariesData(val beneficiaries: List<Beneficiary> = emptyList())
