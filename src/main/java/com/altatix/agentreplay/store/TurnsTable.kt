package com.altatix.agentreplay.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Turns of a recording. A turn spans the step range [firstSeq]..[lastSeq]. Composite PK
 * `(recording_id, id)`: a turn's identity is scoped to its recording.
 */
internal object TurnsTable : Table("replay_turns") {
    /**
     * Recording ids must fit in 40 characters.
     */
    val recordingId = varchar("recording_id", 40)
    val id = varchar("id", 200)
    val prompt = text("prompt")
    /**
     * Stored values must fit in 10 characters.
     */
    val place = varchar("place", 10)
    val at = long("at")
    /** Turn end; null when not set. */
    val endedAt = long("ended_at").nullable()
    /**
     * Both bounds are inclusive, matching the firstSeq..lastSeq range in the class comment.
     */
    val firstSeq = long("first_seq")
    val lastSeq = long("last_seq")

    override val primaryKey = PrimaryKey(recordingId, id)
}
