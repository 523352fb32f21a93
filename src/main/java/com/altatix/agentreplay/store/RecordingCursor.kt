package com.altatix.agentreplay.store

/**
 * Keyset cursor for listing recordings: an updated-at instant and a recording id.
 * It encodes as `<updatedAt>:<id>` so an id containing the separator survives.
 */
data class RecordingCursor(val updatedAt: Long, val id: String) {
    fun encode(): String = "$updatedAt:$id"

    companion object {
        /** Reads a cursor back from its encoded form, or null when it is absent or malformed. */
        fun decode(text: String?): RecordingCursor? {
            if (text == null) return null
            val separator = text.indexOf(':')
            // A separator at the start or the end would leave an empty timestamp or id, so either
            // case is rejected.
            if (separator <= 0 || separator == text.length - 1) return null

            val updatedAt = text.substring(0, separator).toLongOrNull() ?: return null
            // Only the first colon splits, so the id keeps any later colons: "5:a:b" decodes to 5
            // and "a:b".
            return RecordingCursor(updatedAt, text.substring(separator + 1))
        }
    }
}
