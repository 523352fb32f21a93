package app.replay

import org.jetbrains.exposed.v1.core.Table

/** A review decision for one turn. [recordingId] + [turnId] is the primary key. */
object ReplayReviewDecisionTable : Table("replay_review_decisions") {
    val recordingId = varchar("recording_id", 40)
    val turnId = varchar("turn_id", 200)
    val state = varchar("state", 20)
    val note = text("note")
    val lastSeq = long("last_seq")
    val updatedAt = long("updated_at")

    /**
     * At most one decision per turn; changing it means updating this row.
     */
    override val primaryKey = PrimaryKey(recordingId, turnId)
}
