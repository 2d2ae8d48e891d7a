/*
 * Wraps one phone string as a kotlinx-serializable object with a single phone field.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBody(val phone: String)
