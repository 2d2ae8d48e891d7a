/*
 * A kotlinx-serializable record describing one app release; since every field has a default,
 * absent keys still decode.
 */
package ir.ixleza.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseData(
    val version: String = "",
    val versionCode: Int = 0,
    val versionFa: String = "",
    val minSupportedVersionCode: Int = 0,
    val apkPath: String = "/download/ixleza.apk",
    val notes: List<String> = emptyList(),
    val releasedAt: String? = null,
)
