/*
 * Holds an optional user name for serialized statement data.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * The null default lets input without a name still decode.
 */
@Serializable
data class StatementUser(val name: String? = null)
