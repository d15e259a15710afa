/*
 * Checks that VersionInfo's resolved fields prefer the newer manifest keys, fall back to the
 * legacy ones and then to empty strings, and that a download's progress fraction is capped at 1
 * and is null when the total is missing or zero.
 */
package updater

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdaterModelsTest {
    @Test
    fun `manifest reads current and legacy keys`() {
        val legacy = Json.decodeFromString<VersionInfo>("""{"version":"2.1","url":"u","notes":"n","checksum":"c"}""")
        assertEquals(listOf("u", "n", "c"), listOf(legacy.resolvedUrl, legacy.resolvedNotes, legacy.resolvedSha256))

        val current = Json.decodeFromString<VersionInfo>(
            """{"version":"2.2","downloadUrl":"d","url":"u","changelog":"log","sha256":"s","checksum":"c"}"""
        )
        // With both key sets present, downloadUrl, changelog and sha256 must win over url, notes
        // and checksum.
        assertEquals(listOf("d", "log", "s"), listOf(current.resolvedUrl, current.resolvedNotes, current.resolvedSha256))

        val bare = Json.decodeFromString<VersionInfo>("""{"version":"2.3"}""")
        assertEquals(listOf("", "", ""), listOf(bare.resolvedUrl, bare.resolvedNotes, bare.resolvedSha256))
    }

    @Test
    fun `download progress is a clamped fraction, unknown without a total`() {
        assertEquals(0.25f, UpdateState.Downloading(50, 200).progressFraction)
        // 300 of 200 would be 1.5, so the expected 1 shows the cap.
        assertEquals(1f, UpdateState.Downloading(300, 200).progressFraction)
        assertNull(UpdateState.Downloading(50, null).progressFraction)
        assertNull(UpdateState.Downloading(50, 0).progressFraction)
    }
}
