/*
 * Serializable referral bind result; any absent field decodes to its default, false or null.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralBindData(val bound: Boolean = false, val already: Boolean = false, val referrerName: String? = null)
