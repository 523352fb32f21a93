package app.replay

import org.jetbrains.exposed.v1.core.Table

/** Per-workspace recording flags. [workspace] is the primary key. */
object ReplayFolderTable : Table("replay_folders") {
    val workspace = varchar("workspace", 1024)
    val recording = bool("recording")
    val alwaysConnect = bool("always_connect")

    /**
     * One row per workspace; paths over 1024 characters do not fit.
     */
    override val primaryKey = PrimaryKey(workspace)
}
