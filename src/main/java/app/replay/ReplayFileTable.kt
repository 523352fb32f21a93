/*
 * Maps the replay_files table through Exposed, one row per recorded file change, keyed on
 * recording id plus seq so a sequence number appears once per recording.
 */
package app.replay

import org.jetbrains.exposed.v1.core.Table

/** One recorded file change within a recording. [recordingId] + [seq] is the primary key. */
object ReplayFileTable : Table("replay_files") {
    val recordingId = varchar("recording_id", 40)
    val seq = long("seq")
    val timestamp = long("at")
    val path = varchar("path", 2048)
    val kind = varchar("kind", 10)
    val stepId = varchar("step_id", 200).nullable()
    val beforeHash = varchar("before_hash", 64).nullable()
    /**
     * Non-null unlike beforeHash, so every row states this flag even when beforeHash is null.
     */
    val beforeKnown = bool("before_known")
    val afterHash = varchar("after_hash", 64).nullable()
    val size = long("size").nullable()
    val added = integer("added")
    val removed = integer("removed")

    override val primaryKey = PrimaryKey(recordingId, seq)
}
