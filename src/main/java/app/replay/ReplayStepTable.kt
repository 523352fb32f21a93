package app.replay

import org.jetbrains.exposed.v1.core.Table

/** One step within a recording. [recordingId] + [id] is the primary key. */
object ReplayStepTable : Table("replay_steps") {
    val recordingId = varchar("recording_id", 40)
    val id = varchar("id", 200)
    val seq = long("seq")
    val timestamp = long("at")
    val turnId = varchar("turn_id", 200)
    val item = text("item")

    /**
     * Keyed by id; seq carries no uniqueness constraint here.
     */
    override val primaryKey = PrimaryKey(recordingId, id)
}
