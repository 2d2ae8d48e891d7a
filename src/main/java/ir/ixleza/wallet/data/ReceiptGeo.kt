package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** Coordinates kept as strings. */
@Serializable
data class ReceiptGeo(
    val lat: String? = null,
    val lng: String? = null,
)
