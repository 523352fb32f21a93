/*
 * Maps the replay_recordings table through Exposed: one row per recorded agent session, keyed on
 * id alone, holding its workspace, agent, source path, token and step counters and state flags.
 */
package app.replay

import org.jetbrains.exposed.v1.core.Table

/** One row per recorded agent session. [id] is the primary key. */
object ReplayRecordingTable : Table("replay_recordings") {
    /**
     * Sized to 40 characters, matching the recordingId columns of the file, step, turn and review
     * decision tables.
     */
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val agent = varchar("agent", 20)
    val sessionId = varchar("session_id", 80)
    val sourcePath = varchar("source", 2048)
    val title = varchar("title", 300)
    val aiTitle = bool("ai_title")
    val cwd = varchar("cwd", 1024).nullable()
    val branch = varchar("branch", 300).nullable()
    val model = varchar("model", 120).nullable()
    val agentVersion = varchar("agent_version", 40).nullable()
    val startedAt = long("started_at")
    val updatedAt = long("updated_at")
    val turns = integer("turns")
    val steps = integer("steps")
    val inputTokens = long("input_tokens")
    val outputTokens = long("output_tokens")
    val places = varchar("places", 40)
    val starred = bool("starred")
    val imported = bool("imported")
    val stopped = bool("stopped")
    val started = bool("started")
    /**
     * readBytes and lastSeq are non-null longs with no default, so every insert must supply both.
     */
    val readBytes = long("read_bytes")
    val lastSeq = long("last_seq")
    val readWith = integer("read_with")
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
