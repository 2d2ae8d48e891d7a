/*
 * Wraps a voucher list for serialization; a missing list decodes as empty.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class VouchersData(val vouchers: List<Voucher> = emptyList())
