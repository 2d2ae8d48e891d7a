package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** An evidence entry for an achievement; every field is optional. */
@Serializable
data class AchEvidence(
    val name: String? = null,
    val card: String? = null,
    val date: String? = null,
    val status: String? = null,
)
