package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * A notification for the in-app notifications list. [cleanBody] is [body]
 * passed through [NotifArt.strip] for plain-text display.
 */
@Serializable
data class NotificationItem(
    val id: String = "",
    val title: String = "",
    val body: String? = null,
    val type: String = "SYSTEM_ALERT",
    val isRead: Boolean = false,
    val createdAt: String? = null,
    val data: String? = null,
    val image: String? = null
) {
    /**
     * Recomputed on every read and, having no backing field, never serialized; a null body yields
     * null.
     */
    val cleanBody: String? get() = body?.let { NotifArt.strip(it) }
}
