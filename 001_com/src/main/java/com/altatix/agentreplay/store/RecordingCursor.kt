package com.altatix.agentreplay.store

/**
 * Cursor holding the last seen (updatedAt, id). Serialized as `<updatedAt>:<id>`.
 */
data class RecordingCursor(
    val updatedAt: Long,
    val id: String,
) {
    /** Serializes to `<updatedAt>:<id>`. */
    fun encode(): String = "$updatedAt:$id"

    companion object {
        /**
         * Parses a cursor string produced by [encode]; returns null for null or malformed
         * input.
         */
        fun decode(text: String?): RecordingCursor? {
            if (text == null) return null
            // The first colon splits, so an id may contain colons: "17:a:b" decodes to updatedAt
            // 17 and id "a:b".
            val sep = text.indexOf(':')
            // Rejects an empty timestamp or an empty id.
            if (sep <= 0 || sep == text.length - 1) return null
            val ts = text.substring(0, sep).toLongOrNull() ?: return null
            return RecordingCursor(ts, text.substring(sep + 1))
        }
    }
}
