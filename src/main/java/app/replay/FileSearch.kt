/*
 * Groups independent file helpers that share no state: reading JSON-object lines, listing recently
 * modified files, finding an executable on a path list, testing whether a path lies under a
 * directory, and choosing a data directory. Most failures are absorbed rather than thrown and
 * become an empty list, null or false.
 */
package app.replay

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

/** File discovery and path utilities. */
object FileSearch {
    /**
     * Reads at most limit lines and drops any that are not JSON objects, so fewer than limit nodes
     * can come back; a read failure discards everything and yields an empty list.
     */
    fun readJsonLines(path: Path, limit: Int): List<JsonNode> =
        runCatching {
            Files.newBufferedReader(path).useLines { lines ->
                lines.take(limit).mapNotNull { parseJsonObject(it) }.toList()
            }
        }.getOrDefault(emptyList())

    fun findFilesModifiedSince(
        dir: Path,
        since: Long,
        maxDepth: Int,
        nameFilter: (String) -> Boolean,
    ): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()

        val found = mutableListOf<Pair<Path, Long>>()

        // A failure partway through the walk keeps the matches already collected.
        runCatching {
            // With no options, symbolic links are not followed, so the walk starts from dir's real
            // path and what it finds is named under dir again. A maxDepth of 1 visits only direct
            // entries of dir.
            val start = dir.toRealPath()
            Files.walkFileTree(
                start,
                emptySet(),
                maxDepth,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(
                        file: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        if (attrs.isRegularFile && nameFilter(file.name)) {
                            val modified = attrs.lastModifiedTime().toMillis()
                            // The since bound is inclusive, so a file modified exactly at since is
                            // kept.
                            if (modified >= since) found += dir.resolve(start.relativize(file)) to modified
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(
                        file: Path,
                        exc: IOException,
                    ): FileVisitResult = FileVisitResult.CONTINUE

                    // Ignoring exc keeps an unreadable directory from ending the walk, as
                    // visitFileFailed does for files.
                    override fun postVisitDirectory(
                        dir: Path,
                        exc: IOException?,
                    ): FileVisitResult = FileVisitResult.CONTINUE
                },
            )
        }

        // Newest first: with modification times 300, 100 and 200 and since 150, the result is the
        // 300 file, then the 200 file.
        return found
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * A null pathVar acts as empty; entries are tried in order, blank or malformed ones are
     * skipped, and the first regular executable file wins.
     */
    fun findExecutable(
        name: String,
        pathVar: String?,
    ): Path? =
        (pathVar ?: "")
            .split(File.pathSeparatorChar)
            .asSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { dir -> runCatching { Path.of(dir, name) }.getOrNull() }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    fun isUnderDirectory(
        path: String?,
        dir: Path,
    ): Boolean {
        if (path == null) return false

        val candidate =
            runCatching {
                if (path.startsWith("file:")) Path.of(URI(path)) else Path.of(path)
            }.getOrNull()?.normalize() ?: return false

        val target = dir.normalize()
        if (candidate.startsWith(target)) return true

        // The lexical check failed, so symbolic links are resolved, first in dir only and then in
        // both; if dir or the candidate cannot be resolved, for example because it does not exist,
        // the answer is false.
        val realTarget = runCatching { target.toRealPath() }.getOrNull() ?: return false
        if (candidate.startsWith(realTarget)) return true

        val realCandidate = runCatching { candidate.toRealPath() }.getOrNull() ?: return false
        return realCandidate.startsWith(realTarget)
    }

    fun resolveDataDir(
        key: String,
        subdir: String,
        env: Map<String, String> = System.getenv(),
    ): Path {
        val configured = env[key]
        // A configured value wins only if it is not blank; env defaults to the process
        // environment, so callers can pass their own map.
        if (configured != null && configured.isNotBlank()) return Path.of(configured)
        return Path.of(System.getProperty("user.home"), subdir)
    }

    /**
     * Arrays and scalars parse but are rejected, and so is malformed text.
     */
    private fun parseJsonObject(text: String): JsonNode? =
        runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf(JsonNode::isObject)
}
