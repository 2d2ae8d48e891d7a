/*
 * Serializable auth-check result; any field missing from the input defaults to false or zero.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthCheckData(
    val exists: Boolean = false,
    val hasPin: Boolean = false,
    val ncBlocked: Boolean = false,
    val pinLocked: Boolean = false,
    val pinLockMinutes: Int = 0,
)
