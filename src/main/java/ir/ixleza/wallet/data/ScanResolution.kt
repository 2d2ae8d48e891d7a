package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Optional resolution metadata describing how a scanned merchant id was classified.
 *
 * Every field is nullable and defaults to null when absent.
 */
@Serializable
data class ScanResolution(
    val kind: String? = null,
    val resolvedVia: String? = null,
    val rail: String? = null,
    val merchantCode: String? = null,
    val storeName: String? = null,
)
