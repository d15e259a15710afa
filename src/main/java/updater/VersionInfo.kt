/*
 * Maps a serializable version record whose link, notes and checksum may each arrive under either
 * of two keys, and resolves each pair to one value, empty when neither is set.
 */
package updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val version: String,
    val downloadUrl: String? = null,
    @SerialName("url") val legacyUrl: String? = null,
    @SerialName("changelog") val changelog: String = "",
    @SerialName("notes") val legacyNotes: String? = null,
    @SerialName("sha256") val sha256: String? = null,
    @SerialName("checksum") val legacyChecksum: String? = null
) {
    val resolvedUrl: String get() = downloadUrl ?: legacyUrl ?: ""
    /**
     * Here the notes key wins over changelog when both are present, the reverse of the order used
     * for the other two pairs.
     */
    val resolvedNotes: String get() = legacyNotes ?: changelog
    val resolvedSha256: String get() = sha256 ?: legacyChecksum ?: ""
}
