/*
 * Serializable record of an optional note text and two flags.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so input missing any of these keys still decodes.
 */
@Serializable
data class NoteData(
    val note: String? = null,
    val saved: Boolean? = null,
    val unchanged: Boolean? = null,
)
