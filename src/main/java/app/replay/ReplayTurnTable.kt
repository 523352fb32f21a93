package app.replay

import org.jetbrains.exposed.v1.core.Table

/** One turn within a recording. [recordingId] + [id] is the primary key. */
object ReplayTurnTable : Table("replay_turns") {
    val recordingId = varchar("recording_id", 40)
    val id = varchar("id", 200)
    val prompt = text("prompt")
    val place = varchar("place", 10)
    val startedAt = long("at")
    /**
     * Null until an end time is recorded.
     */
    val endedAt = long("ended_at").nullable()
    /**
     * firstSeq and lastSeq bound this turn's range of seq values.
     */
    val firstSeq = long("first_seq")
    val lastSeq = long("last_seq")

    override val primaryKey = PrimaryKey(recordingId, id)
}
