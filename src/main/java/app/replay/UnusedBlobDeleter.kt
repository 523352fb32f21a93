/*
 * Walks the blob store tree for BlobStore.deleteUnreferenced, deleting unreferenced .gz files and
 * counting each successful deletion. Per-file and per-directory errors are swallowed, so one bad
 * entry does not stop the walk.
 */
package app.replay

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

internal class UnusedBlobDeleter(
    private val referenced: Set<String>,
) : SimpleFileVisitor<Path>() {
    var deletedCount = 0
        private set

    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult {
        // Only `.gz` blobs whose hash is no longer referenced are removed; failed deletions are not counted.
        if (attrs.isRegularFile && file.name.endsWith(".gz") && file.name.removeSuffix(".gz") !in referenced) {
            // Names are compared exactly, so a referenced key must match the file name's case;
            // .part temp files never match the .gz check.
            if (runCatching { Files.delete(file) }.isSuccess) deletedCount++
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(
        file: Path,
        exc: IOException,
    ): FileVisitResult = FileVisitResult.CONTINUE

    override fun postVisitDirectory(
        dir: Path,
        exc: IOException?,
    ): FileVisitResult = FileVisitResult.CONTINUE
}
