package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/** داده در پاسخ به‌روزرسانی پروفایل (user + message) */
@Serializable
data class ProfilePatchData(
    val user: MeUser? = null,
    val message: String? = null,
)
