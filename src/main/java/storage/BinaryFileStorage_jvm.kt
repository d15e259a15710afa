/*
 * Writes a byte array to a file in either a given directory or a default download folder. The
 * directory is resolved first, then the name is reduced to a bare file name. Missing directories
 * are created, and any existing file of that name is overwritten. Write and permission failures
 * are rethrown as IOException, with a message naming the file.
 */
package storage

import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

fun saveBinaryFileToDisk(fileName: String, bytes: ByteArray, targetDirectoryPath: String?) {
    val targetDirectory = resolveDownloadDirectory(targetDirectoryPath)
    val safeName = sanitizeFileName(fileName)
    val targetFile = targetDirectory.resolve(safeName)

    try {
        Files.createDirectories(targetDirectory)
        Files.write(
            targetFile,
            bytes,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE
        )
    } catch (exception: AccessDeniedException) {
        // AccessDeniedException is a subclass of IOException, so it must be caught before the
        // general IOException branch or that branch would take it.
        throw IOException("Missing permission to write ${targetFile.fileName}", exception)
    } catch (exception: IOException) {
        throw IOException("Unable to save ${targetFile.fileName}", exception)
    } catch (exception: SecurityException) {
        throw IOException("Security manager denied file access for ${targetFile.fileName}", exception)
    }
}

// Uses the explicit directory if given, otherwise a download folder on the desktop or in the home directory
private fun resolveDownloadDirectory(targetDirectoryPath: String? = null): Path {
    // Null and whitespace-only paths both become empty here and fall through to the default
    // folder.
    val explicitTarget = targetDirectoryPath?.trim().orEmpty()
    if (explicitTarget.isNotBlank()) {
        return Paths.get(explicitTarget)
    }

    val home = Paths.get(System.getProperty("user.home"))
    val desktop = home.resolve("Desktop")
    // Only the Desktop folder's existence is checked here; the download folder itself is created
    // later by createDirectories in saveBinaryFileToDisk.
    return if (Files.exists(desktop)) {
        desktop.resolve("ZTuneDownloads")
    } else {
        home.resolve("ZTuneDownloads")
    }
}

// Strips any path parts and replaces characters not allowed in file names
private fun sanitizeFileName(fileName: String): String {
    // For example, "../a\\b.txt" becomes "a\\b.txt" after the last '/', then "b.txt" after the
    // last '\\'.
    val candidate = fileName.trim().substringAfterLast('/').substringAfterLast('\\')
    val sanitized = candidate.replace(Regex("[<>:\"/\\\\|?*\\u0000-\\u001F]"), "_").trim()
    // A name ending in a separator, such as "dir/", leaves nothing and falls back to
    // "download.bin".
    return if (sanitized.isBlank()) "download.bin" else sanitized
}
