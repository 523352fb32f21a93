/*
 * Maps the replay_files table through Exposed; the before and after bodies are not stored in the
 * row but fetched from BlobStore by the hashes kept here.
 */
package com.altatix.agentreplay.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** One row per captured file change; file bodies are referenced by their blob hashes. */
object FilesTable : Table("replay_files") {
    val recordingId: Column<String> = varchar("recording_id", 40)
    val seq: Column<Long> = long("seq")
    val at: Column<Long> = long("at")
    val path: Column<String> = varchar("path", 2048)
    val kind: Column<String> = varchar("kind", 10)
    val stepId: Column<String?> = varchar("step_id", 200).nullable()
    /**
     * Width 64 fits the lowercase hex SHA-256 string that BlobStore.hash returns, and null leaves
     * no blob to look up.
     */
    val beforeHash: Column<String?> = varchar("before_hash", 64).nullable()
    val beforeKnown: Column<Boolean> = bool("before_known")
    val afterHash: Column<String?> = varchar("after_hash", 64).nullable()
    val size: Column<Long?> = long("size").nullable()
    val added: Column<Int> = integer("added")
    val removed: Column<Int> = integer("removed")

    /**
     * Rows are keyed by recording plus seq, so inserting a second row with the same seq for one
     * recording fails.
     */
    override val primaryKey = PrimaryKey(recordingId, seq)
}
