/*
 * Holds a phone and code string pair for kotlinx.serialization to encode and decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class OtpVerifyBody(
    val phone: String,
    val code: String,
)
