/*
 * Holds optional range bounds and an opening balance as strings, each defaulting to null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input that omits any of these keys.
 */
@Serializable
data class StatementRange(
    val from: String? = null,
    val to: String? = null,
    val oldest: String? = null,
    val newest: String? = null,
    val openingBalance: String? = null,
)
