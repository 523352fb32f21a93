/*
 * Holds one recorded file version as a value with before and after hashes and added and removed
 * counts.
 */
package com.altatix.agentreplay.store

/**
 * A stored version of one file within a recording.
 */
data class StoredVersion(
    val recordingId: String,
    val seq: Long,
    val at: Long,
    val path: String,
    val kind: String,
    val stepId: String?,
    val beforeHash: String?,
    val beforeKnown: Boolean,
    val afterHash: String?,
    val size: Long?,
    val added: Int,
    val removed: Int,
) {
    /**
     * A delete is never unknown; any other kind is unknown only when afterHash and size are both
     * null.
     */
    val afterUnknown: Boolean
        get() = kind != "delete" && afterHash == null && size == null
}
