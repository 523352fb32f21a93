/*
 * Callbacks for a file-tree walk that add each regular file's size into a caller-owned LongRef,
 * which the caller reads after the walk ends.
 */
package com.altatix.agentreplay

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * Sums the sizes of all regular files in a tree into [total],
 * skipping files and directories that cannot be visited.
 */
class FileSizeVisitor(
    private val total: Ref.LongRef,
) : SimpleFileVisitor<Path>() {
    override fun visitFile(path: Path, attrs: BasicFileAttributes): FileVisitResult = addFileSize(path, attrs)

    override fun visitFileFailed(path: Path, e: IOException): FileVisitResult = onFileFailed(path, e)

    override fun postVisitDirectory(path: Path, e: IOException?): FileVisitResult = onDirectoryDone(path, e)

    private fun addFileSize(path: Path, attributes: BasicFileAttributes): FileVisitResult {
        // Non-regular entries add nothing; the ref is never reset, so reusing it keeps
        // accumulating.
        if (attributes.isRegularFile) total.element += attributes.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * CONTINUE replaces SimpleFileVisitor's default rethrow, so one unreadable file doesn't abort
     * the walk.
     */
    private fun onFileFailed(path: Path, e: IOException): FileVisitResult = FileVisitResult.CONTINUE

    /**
     * A directory listing error is likewise dropped.
     */
    private fun onDirectoryDone(path: Path, e: IOException?): FileVisitResult = FileVisitResult.CONTINUE
}
