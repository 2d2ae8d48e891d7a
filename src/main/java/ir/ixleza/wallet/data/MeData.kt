/*
 * Serializable wrapper whose user falls back to a default-constructed MeUser when missing.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class MeData(
    val user: MeUser = MeUser(),
)
