/*
 * Holds one saved recipient record as a serializable value, with phone or merchant identifiers, a
 * default amount and payment history.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field, and a missing type
 * becomes USER_PHONE.
 */
@Serializable
data class Beneficiary(
  val id: String = "",
  val type: String = "USER_PHONE",
  val nickname: String = "",
  val phone: String? = null,
  val masked: String? = null,
  val target: String? = null,
  val merchantCode: String? = null,
  val defaultAmountRial: String? = null,
  val lastPaidAt: String? = null,
  val paymentCount: Int = 0,
  val merchantPreview: ScanMerchantInfo? = null,
)
