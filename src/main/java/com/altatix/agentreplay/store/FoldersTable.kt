package com.altatix.agentreplay.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** One row per workspace folder: the persisted per-folder recording and connect settings. */
object FoldersTable : Table("replay_folders") {
    val workspace: Column<String> = varchar("workspace", 1024)
    val recording: Column<Boolean> = bool("recording")
    val alwaysConnect: Column<Boolean> = bool("always_connect")

    /**
     * Keyed by workspace path, so each folder has at most one settings row.
     */
    override val primaryKey = PrimaryKey(workspace)
}
