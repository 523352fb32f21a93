/*
 * Maps the replay_recordings table through the Exposed library, one row per recording, holding
 * list metadata, token totals and flags. Nullable columns accept missing values. Steps live in a
 * separate table linked by recording_id.
 */
package com.altatix.agentreplay.store

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per recording with its list-row metadata and importer bookkeeping.
 * The recording's steps are stored in [StepsTable], keyed by `recording_id`.
 */
object RecordingsTable : Table("replay_recordings") {
  /**
   * Uses the same 40-character width as recording_id in StepsTable, so every id here fits there.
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
  // Importer bookkeeping:
  val started = bool("started")
  val readBytes = long("read_bytes")
  /**
   * Has the same long type as the seq column of StepsTable.
   */
  val lastSeq = long("last_seq")

  val createdAt = long("created_at")

  /**
   * A single-column key, so inserting a second row with an existing id is rejected by the
   * database.
   */
  override val primaryKey = PrimaryKey(id)
}
