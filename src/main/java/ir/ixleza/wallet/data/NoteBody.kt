/*
 * Serializable wrapper for a single required note string, which has no default.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteBody(val note: String)
