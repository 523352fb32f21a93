/*
 * Builds line diffs between two texts and applies unified patches back onto text. buildChange
 * classifies a file change and uses diffLines to produce unified hunk lines plus added and deleted
 * line counts. applyPatch parses patch text into Hunk values with parseHunks, hands them to
 * PatchApplier, and converts line endings around that call when the text uses CRLF but the patch
 * does not. A null return from applyPatch means the patch could not be parsed or applied.
 */
package app.replay

import com.altatix.agentreplay.reconstruct.Hunk
import com.altatix.client.response.AgentChangeResponse
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.Patch

internal object DiffPatchBuilder {
    fun buildChange(
        path: String,
        oldText: String?,
        newText: String?,
        inside: Boolean,
    ): AgentChangeResponse {
        // A null oldText is checked first, so a call with both texts null is reported as "add".
        val kind = when {
            oldText == null -> "add"
            newText == null -> "delete"
            else -> "update"
        }

        // A missing side becomes an empty line list, so an add of "a\nb\n" gives 2 additions and 0
        // deletions.
        val (unified, additions, deletions) = diffLines(oldText, newText)
        return AgentChangeResponse(
            path = path,
            kind = kind,
            additions = additions,
            deletions = deletions,
            hunks = unified,
            inside = inside,
        )
    }

    /** Render a line diff in unified form, with added and deleted line counts. */
    fun diffLines(oldText: String?, newText: String?): Triple<List<String>, Int, Int> {
        val originalLines = oldText?.splitLines().orEmpty()
        val revisedLines = newText?.splitLines().orEmpty()
        val patch: Patch<String> = DiffUtils.diff(originalLines, revisedLines)
        // Each delta contributes its target lines as additions and its source lines as deletions,
        // so one changed line counts once in each total.
        val additions = patch.deltas.sumOf { it.target.lines.size }
        val deletions = patch.deltas.sumOf { it.source.lines.size }
        // Empty file names are passed because the two file header lines the library emits are
        // dropped below, leaving only hunk headers and bodies.
        val unified = UnifiedDiffUtils.generateUnifiedDiff(
            /* original = */ "",
            /* revised = */ "",
            /* originalLines = */ originalLines,
            /* patch = */ patch,
            /* contextSize = */ 3,
        )
            .drop(2)
        return Triple(unified, additions, deletions)
    }

    /** Recount add/delete lines from a finished unified diff. */
    fun countChanges(lines: List<String>): Pair<Int, Int> = lines.count { it.startsWith("+") } to lines.count { it.startsWith("-") }

    // --- patch application ---

    private val hunkHeader = Regex("")

    fun applyPatch(text: String, patch: String): String? {
        val hunks = parseHunks(patch) ?: return null
        // when the text uses CRLF and the patch does not, apply against an LF view
        // and restore CRLF on output; LF content is left byte-identical.
        val crlf = text.contains("\r\n") && !patch.contains("\r\n")
        val base = if (crlf) text.replace("\r\n", "\n") else text
        val result = PatchApplier.applyPatch(base, hunks) ?: return null
        return if (crlf) result.replace("\n", "\r\n") else result
    }

    /**
     * A trailing newline does not produce a final empty line: "a\nb\n" gives ["a", "b"], "a\nb"
     * gives the same, and "" gives an empty list.
     */
    private fun String.splitLines(): List<String> = when {
        isEmpty() -> emptyList()
        endsWith("\n") -> split("\n").dropLast(1)
        else -> split("\n")
    }

    private fun parseHunks(patch: String): List<Hunk>? {
        // Anything before the first "@@" line, such as file header lines, is skipped.
        val lines = patch.lines().dropWhile { !it.startsWith("@@") }
        if (lines.isEmpty()) return null
        val hunks = mutableListOf<Hunk>()
        var index = 0
        while (index < lines.size) {
            // a trailing empty line after the final hunk is not a body line
            if (lines[index].isEmpty() && index == lines.lastIndex) break
            // Every hunk must open with a header line that matches the pattern, otherwise the
            // whole patch is rejected.
            val match = hunkHeader.matchEntire(lines[index]) ?: return null
            val (oldStartText, oldCountText, newStartText, newCountText) = match.destructured
            val oldStart = oldStartText.toIntOrNull() ?: return null
            // As in unified diff, a header that leaves out a count means a count of 1.
            val oldCount = oldCountText.ifEmpty { "1" }.toIntOrNull() ?: return null
            val newStart = newStartText.toIntOrNull() ?: return null
            val newCount = newCountText.ifEmpty { "1" }.toIntOrNull() ?: return null
            index++
            val body = mutableListOf<String>()
            // These counters track how many old and new lines the body has consumed so far, and
            // they decide how empty lines are handled below.
            var seenOld = 0
            var seenNew = 0
            while (index < lines.size && !lines[index].startsWith("@@")) {
                val line = lines[index]
                when {
                    line.startsWith(" ") -> {
                        body += line
                        seenOld++
                        seenNew++
                        index++
                    }
                    line.startsWith("-") -> {
                        body += line
                        seenOld++
                        index++
                    }
                    line.startsWith("+") -> {
                        body += line
                        seenNew++
                        index++
                    }
                    line.startsWith("\\") -> {
                        // e.g. "\ No newline at end of file"
                        body += line
                        index++
                    }
                    // An empty line after the hunk has reached both of its counts is dropped
                    // rather than kept as body text.
                    line.isEmpty() && seenOld == oldCount && seenNew == newCount -> {
                        index++
                    }
                    // an empty line with counts left over is taken as a blank context line
                    line.isEmpty() && seenOld < oldCount && seenNew < newCount -> {
                        body += " "
                        seenOld++
                        seenNew++
                        index++
                    }
                    else -> return null
                }
            }
            // The hunk is stored even if its body ended before reaching the declared counts.
            hunks += Hunk(oldStart, oldCount, newStart, newCount, body)
        }
        // A patch that yields no hunks is treated as unparseable.
        return hunks.takeIf { it.isNotEmpty() }
    }
}
