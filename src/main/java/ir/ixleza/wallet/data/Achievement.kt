/*
 * Holds one achievement as a kotlinx-serializable record: its reward, progress toward a threshold,
 * status, coupon details and evidence entries, with the reward and coupon fields nullable.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent key with it; for example, a missing
 * status becomes IN_PROGRESS and a missing progress becomes 0.
 */
@Serializable
data class Achievement(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val icon: String? = null,
    // جایزه‌ی تومانی
    val amountToman: Long? = null,
    // نوع جایزه
    val rewardKind: String? = null,
    val redeemCategoryName: String? = null,
    val acceptedMerchantCount: Int? = null,
    val triggerType: String? = null,
    val threshold: Int = 0,
    val progress: Int = 0,
    val stepsRemaining: Int? = null,
    val status: String = "IN_PROGRESS",
    val completedAt: String? = null,
    val claimedAt: String? = null,
    val couponCode: String? = null,
    val couponStatus: String? = null,
    val couponExpiresAt: String? = null,
    val evidence: List<AchEvidence> = emptyList(),
)
