package com.altatix.agentreplay.reconstruct

/** One `[<prefix> <hash>] <subject>` line: a commit hash and its subject. */
data class CommitLine(val id: String, val subject: String) {

    companion object {
        // "[<prefix> <hash>] <subject>". The hash is hex; the optional prefix
        // before it may contain spaces but never a bracket. Matching only
        // against hex keeps space-bearing prefixes from leaking into the hash.
        private val LINE = Regex("""^\[(?:[^\[\]]* )?([0-9a-f]{7,40})] (.+)$""")

        // Longer lines are skipped before the regex runs on them.
        private const val MAX_LINE = 1_000

        /**
         * Lines that don't match are skipped; "[main 1a2b3c4] Fix" gives ("1a2b3c4", "Fix").
         */
        fun parseLines(text: String?): List<CommitLine> =
            if (text.isNullOrEmpty()) emptyList()
            else text.lineSequence().mapNotNull(::parseLine).toList()

        private fun parseLine(s: String): CommitLine? {
            if (s.length > MAX_LINE) return null
            // Trimming drops a trailing \r from CRLF text so it never ends up in the subject.
            val match = LINE.matchEntire(s.trimEnd()) ?: return null
            return CommitLine(match.groupValues[1], match.groupValues[2])
        }
    }
}
