package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Envelope `{ count: N }`.
 */
@Serializable
data class InviteCountData(val count: Int = 0)
