package app.replay

import com.altatix.agentreplay.reconstruct.Hunk

/**
 * Applies unified-diff hunks to file contents during reconstruction.
 *
 * Hunks are applied in old-line order with strict context matching. Each hunk's removed and
 * kept lines must match the original text, and its line counts must match the hunk header;
 * `\ No newline at end of file` markers are honored for the final file's newline state.
 * Returns null on any mismatch.
 */
internal object PatchApplier {
  fun applyPatch(text: String, hunks: List<Hunk>): String? {
    val trailing = text.endsWith("\n")
    // After a trailing newline, split leaves a final empty element ("a\nb\n" gives a, b, ""),
    // which is dropped.
    val older = if (text.isEmpty()) mutableListOf<String>() else text.split("\n").toMutableList().also {
      if (trailing) it.removeAt(it.lastIndex)
    }

    // Unified diffs give 1-based starts, but a pure insertion's start is the line to insert after,
    // so both become 0-based indices; ties put insertions first.
    val sorted = hunks.sortedWith(compareBy({ it.oldStart.let { s -> if (it.oldLines == 0) s else s - 1 } }, { it.oldLines }))
    val outLines = mutableListOf<String>()
    var oldCursor = 0
    // Set by a "\ No newline" marker that follows an added or context line.
    var newMissingNewline = false
    // Set by a "\ No newline" marker that follows a removed line.
    var oldMissingNewline = false

    for (hunk in sorted) {
      val start = if (hunk.oldLines == 0) hunk.oldStart else hunk.oldStart - 1
      // A start behind the cursor means overlapping hunks, so the patch is rejected.
      if (start < oldCursor || start > older.size) return null
      while (oldCursor < start) outLines.add(older[oldCursor++])
      var lastTag = ' '
      var oldSeen = 0
      var newSeen = 0
      for (rawLine in hunk.lines) {
        val tag = rawLine.firstOrNull() ?: return null
        val payload = rawLine.drop(1)
        when (tag) {
          ' ' -> {
            if (oldCursor >= older.size || older[oldCursor] != payload) return null
            outLines.add(payload); oldCursor++; oldSeen++; newSeen++; lastTag = ' '
          }
          '-' -> {
            if (oldCursor >= older.size || older[oldCursor] != payload) return null
            oldCursor++; oldSeen++; lastTag = '-'
          }
          '+' -> {
            outLines.add(payload); newSeen++; lastTag = '+'
          }
          '\\' -> {
            if (lastTag == '-') oldMissingNewline = true else newMissingNewline = true
          }
          else -> return null
        }
      }
      if (oldSeen != hunk.oldLines || newSeen != hunk.newLines) return null
    }
    while (oldCursor < older.size) outLines.add(older[oldCursor++])

    if (outLines.isEmpty()) return ""
    // An added-side marker outranks a removed-side one; an empty original gains a newline.
    val finalTrailing = if (newMissingNewline) {
      false
    } else if (oldMissingNewline) {
      true
    } else if (text.isEmpty()) {
      true
    } else {
      trailing
    }
    return outLines.joinToString("\n") + (if (finalTrailing) "\n" else "")
  }
}
