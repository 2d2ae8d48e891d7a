package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** بدنه (JSON) برای به‌روزرسانی پروفایل (نام/نام خانوادگی) */
@Serializable
data class ProfilePatchBody(
    val firstName: String? = null,
    val lastName: String? = null,
)
