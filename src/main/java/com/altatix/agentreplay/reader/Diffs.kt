package com.altatix.agentreplay.reader

import com.altatix.client.response.AgentChangeResponse
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils

/**
 * Unified diffs for [AgentChangeResponse] and their hunks, computed with
 * java-diff-utils.
 */
object Diffs {

    /** Build one change's diff. `null` [before] = added file, `null` [after] = deleted file. */
    fun change(path: String, before: String?, after: String?, inside: Boolean = true): AgentChangeResponse {
        val kind = when {
            // Checked first, so both inputs being null counts as "add".
            before == null -> "add"
            after == null -> "delete"
            else -> "update"
        }
        val (lines, added, removed) = lines(before, after)
        return AgentChangeResponse(path, kind, added, removed, lines, inside = inside)
    }

    /** The hunk's `+`/`-` line counts. */
    fun counts(hunkLines: List<String>): Pair<Int, Int> {
        // The lines come without the "+++"/"---" file headers, so a removed "-- x" or an added
        // "++ x" counts like any other line.
        val added = hunkLines.count { it.startsWith("+") }
        val removed = hunkLines.count { it.startsWith("-") }
        return added to removed
    }

    /**
     * Apply a unified [unified] diff (a hunk) to [before], returning the result,
     * or null if it can't be applied.
     */
    fun apply(before: String, unified: String): String? = try {
        // Drop any header lines before the first `@@` hunk and supply minimal
        // `---`/`+++` headers for parseUnifiedDiff.
        val body = unified.lines().dropWhile { !it.startsWith("@@") }
        // The parser needs file headers, so placeholders stand in for whatever was dropped.
        val patch = UnifiedDiffUtils.parseUnifiedDiff(listOf("--- a", "+++ b") + body)
        DiffUtils.patch(split(before), patch).joinToString("\n")
    } catch (_: Throwable) {
        // Any parse failure or context mismatch gives null instead of an exception.
        null
    }

    // Returns (lines, addedCount, removedCount).
    fun lines(before: String?, after: String?): Triple<List<String>, Int, Int> {
        // Null gives no lines, so every line of the other side is counted, while "" is one empty
        // line.
        val a = before?.let(::split) ?: emptyList()
        val b = after?.let(::split) ?: emptyList()
        val patch = DiffUtils.diff(a, b)
        val added = patch.deltas.sumOf { it.target.lines.size }
        val removed = patch.deltas.sumOf { it.source.lines.size }
        val unified = UnifiedDiffUtils.generateUnifiedDiff("a", "b", a, patch, 3)
        // Keeps hunks with 3 lines of context.
        return Triple(unified.drop(2), added, removed)   // drop "--- a" / "+++ b" headers
    }

    /** Lines of [text]; "" -> one empty line. */
    fun split(text: String): List<String> = text.split("\n")
}
