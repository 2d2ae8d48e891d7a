/*
 * Serializable ad settings; absent keys decode as disabled, 7000 ms rotation, no items.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class AdsData(
    val enabled: Boolean = false,
    val rotationMs: Int = 7000,
    val items: List<ServedAd> = emptyList(),
)
