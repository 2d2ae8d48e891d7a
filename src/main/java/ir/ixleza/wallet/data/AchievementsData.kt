package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

/**
 * Wrapper holding the list of achievements, serialized as `{"achievements": [...]}`.
 */
@Serializable
data class AchievementsData(
    val achievements: List<Achievement> = emptyList(),
)
