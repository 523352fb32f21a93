package com.altatix.agentreplay.store

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per step of a recording, with the step itself stored as text in [item].
 */
object StepsTable : Table("replay_steps") {
  val recordingId = varchar("recording_id", 40)
  val id = varchar("id", 200)
  val seq = long("seq")
  val at = long("at")
  val turnId = varchar("turn_id", 200)
  val item = text("item")

  /**
   * A step id only has to be unique within its recording, so reusing one inside the same recording
   * breaks this key.
   */
  override val primaryKey = PrimaryKey(recordingId, id)
}
