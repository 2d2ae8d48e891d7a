package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Where a payment was made; acc is the accuracy in metres when known.
 */
@Serializable
data class GeoBody(val lat: Double, val lng: Double, val acc: Double? = null)
