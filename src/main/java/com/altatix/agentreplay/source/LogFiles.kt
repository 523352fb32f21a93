package com.altatix.agentreplay.source

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * File-level helpers shared by the session readers.
 */
object LogFiles {

    /**
     * Log files under [folder] that were modified at or after [since], newest first. A
     * `since` of `0` keeps them all; pass an earlier cutoff to widen the window. A missing
     * folder yields nothing.
     */
    fun recent(folder: Path, since: Long, depth: Int, name: (String) -> Boolean): List<Path> {
        if (!Files.isDirectory(folder)) return emptyList()
        // Closing the walk stream before sorting releases its directory handles. A file whose
        // modified time can't be read counts as 0, so only a `since` of 0 keeps it.
        return Files.walk(folder, depth).use { entries ->
            entries.filter { Files.isRegularFile(it) && name(it.name) }
                .map { it to runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrDefault(0L) }
                .filter { it.second >= since }
                .toList()
        }.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * The JSON objects among the first [count] lines of a jsonl file. Lines that don't parse
     * as objects are skipped; an unreadable file yields an empty list.
     */
    fun firstObjects(file: Path, count: Int): List<JsonNode> =
        runCatching {
            // The lazy take stops reading after [count] lines. A read error partway through
            // discards every parsed line.
            Files.newBufferedReader(file).useLines { lines ->
                lines.take(count).mapNotNull { line ->
                    runCatching { Json.mapper.readTree(line) }.getOrNull()?.takeIf { it.isObject }
                }.toList()
            }
        }.getOrDefault(emptyList())

    /**
     * The first executable [command] found across [path] (this process's PATH when none is
     * given), in PATH order, or null when there is none.
     */
    fun onPath(command: String, path: String? = System.getenv("PATH")): Path? =
        (path ?: "").split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .map { Path.of(it, command) }
            .firstOrNull { Files.isExecutable(it) }

    /**
     * Does [dir] resolve to inside [root]? A `file://` prefix is dropped and the path is
     * normalized, then compared by whole components.
     */
    fun within(dir: String?, root: Path): Boolean {
        // A null dir or a string that isn't a valid path gives false instead of throwing.
        val path = dir?.removePrefix("file://")?.runCatching { Path.of(this).normalize() }?.getOrNull()
            ?: return false
        // Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b". A
        // relative path never matches an absolute root.
        return path.startsWith(root)
    }

    /** The agent's own home dir: the override variable if set, else `~/<name>`. */
    fun home(variable: String, name: String, env: Map<String, String> = System.getenv()): Path =
        env[variable]?.takeIf { it.isNotBlank() }?.let(Path::of)
            ?: Path.of(System.getProperty("user.home"), name)
}
