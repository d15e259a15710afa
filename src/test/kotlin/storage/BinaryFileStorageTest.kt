/*
 * Tests saveBinaryFileToDisk. A name is reduced to a plain file name inside the target folder, and
 * a missing folder is created. A folder that can't be created surfaces as an IOException that
 * NetworkHandler maps to STORAGE_ERROR.
 */
package storage

import core.error.AppErrorCode
import core.network.NetworkHandler
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BinaryFileStorageTest {
    @Test
    fun `file is saved inside the folder under a clean name, replacing an older one`() {
        val folder = Files.createTempDirectory("save")
        val target = folder.resolve("sub")
        saveBinaryFileToDisk("../ecu:map?.bin", byteArrayOf(1, 2, 3, 4), target.toString())
        saveBinaryFileToDisk("..\\ecu:map?.bin", byteArrayOf(9), target.toString())
        // With either slash, the path part is dropped and : and ? become underscores, so both
        // calls write ecu_map_.bin and the second call's one byte replaces the first call's four.
        assertContentEquals(byteArrayOf(9), target.resolve("ecu_map_.bin").readBytes())

        saveBinaryFileToDisk(" / ", byteArrayOf(5), target.toString())
        // A name with nothing usable left falls back to download.bin.
        assertContentEquals(byteArrayOf(5), target.resolve("download.bin").readBytes())
    }

    @Test
    fun `a folder that can't be made is a storage error`() {
        val blocker = Files.createTempFile("not-a-folder", ".bin")
        // The target path is an existing regular file, so no folder can be made there; the
        // exception message names the file being saved.
        val failure = assertFailsWith<IOException> { saveBinaryFileToDisk("a.bin", byteArrayOf(1), blocker.toString()) }
        assertEquals("Unable to save a.bin", failure.message)
        assertEquals(AppErrorCode.STORAGE_ERROR, NetworkHandler.fromThrowable(failure).code)
    }
}
