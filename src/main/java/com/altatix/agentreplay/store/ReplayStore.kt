package com.altatix.agentreplay.store

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.LikePattern
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.exists
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * The workspace's SQLite store. SQLite and Exposed stay behind this class: callers see only
 * these values and these methods.
 */
class ReplayStore(private val db: SqliteDatabase) : AutoCloseable {
    /* ── recordings ── */

    /** One recording by id, or null. */
    fun recording(id: String): StoredRecording? = db.read {
        RecordingsTable
            .selectAll()
            .where { RecordingsTable.id eq id }
            .firstOrNull()
            ?.recording()
    }

    /** One recording by its source session. */
    fun bySession(
        agent: String,
        sessionId: String,
    ): StoredRecording? = db.read {
        RecordingsTable
            .selectAll()
            .where { (RecordingsTable.agent eq agent) and (RecordingsTable.sessionId eq sessionId) }
            .firstOrNull()
            ?.recording()
    }

    /** One page of the list order, newest first — the keyset seek predicate is (updatedAt, id). */
    fun page(
        workspace: String,
        filter: RecordingFilter,
        after: RecordingCursor?,
        except: Collection<String>,
        limit: Int,
    ): List<StoredRecording> = db.read {
        var where = listed(workspace, filter)
        // Seek strictly past the cursor in (updatedAt desc, id desc) order. With cursor (1000,
        // "b"), rows (999, any id) and (1000, "a") qualify, while (1000, "b") and (1000, "c") do
        // not. So no row repeats or gets skipped across pages.
        if (after != null) {
            where = where and (
                (RecordingsTable.updatedAt less after.updatedAt) or
                        ((RecordingsTable.updatedAt eq after.updatedAt) and (RecordingsTable.id less after.id))
                )
        }
        // The exclusion is added only when there are ids, so an empty collection leaves the query
        // unchanged.
        if (except.isNotEmpty()) where = where and (RecordingsTable.id notInList except)
        // This ordering must match the seek predicate above. The id breaks ties on updatedAt, so
        // the order is total and the last row of a page is always a usable cursor.
        RecordingsTable
            .selectAll()
            .where { where }
            .orderBy(RecordingsTable.updatedAt to SortOrder.DESC, RecordingsTable.id to SortOrder.DESC)
            .limit(limit)
            .map { it.recording() }
    }

    /** Rows among [ids] that the filter admits. */
    fun listedAmong(
        workspace: String,
        filter: RecordingFilter,
        ids: Collection<String>,
    ): List<StoredRecording> {
        // Returns before querying when no ids are given.
        if (ids.isEmpty()) return emptyList()
        return db.read {
            RecordingsTable
                .selectAll()
                .where { listed(workspace, filter) and (RecordingsTable.id inList ids) }
                .map { it.recording() }
        }
    }

    /** How many rows the filter admits. */
    fun countListed(
        workspace: String,
        filter: RecordingFilter,
    ): Int = db.read {
        RecordingsTable.selectAll().where { listed(workspace, filter) }.count().toInt()
    }

    /** Ids of the rows the filter admits, in no particular order. */
    fun idsListed(
        workspace: String,
        filter: RecordingFilter,
    ): List<String> = db.read {
        // No orderBy, so callers must not rely on any order.
        RecordingsTable
            .select(RecordingsTable.id)
            .where { listed(workspace, filter) }
            .map { it[RecordingsTable.id] }
    }

    /** Distinct agents among the rows that list in [workspace] — sorted. */
    fun agentsListed(workspace: String): List<String> = db.read {
        // Distinct in SQL, then sorted here in natural String order, where case matters: "Zed"
        // sorts before "alpha". The default filter is passed, so only its defaults narrow the
        // rows.
        RecordingsTable
            .select(RecordingsTable.agent)
            .withDistinct(true)
            .where { listed(workspace, RecordingFilter()) }
            .map { it[RecordingsTable.agent] }
            .sorted()
    }

    /**
     * The list predicate: a row of [workspace] lists when it has a turn or a step, or carries
     * file versions; the filter narrows it by agent and by words in the title.
     */
    private fun listed(
        workspace: String,
        filter: RecordingFilter,
    ): Op<Boolean> {
        // A recording with zero turns and zero steps still lists when at least one FilesTable row
        // references it, through the correlated subquery on recordingId.
        val kept =
            ((RecordingsTable.turns greater 0) or (RecordingsTable.steps greater 0)) or
                    exists(
                        FilesTable
                            .select(FilesTable.recordingId)
                            .where { FilesTable.recordingId eq RecordingsTable.id },
                    )
        // The workspace match always applies; filter fields only narrow further.
        var where: Op<Boolean> = (RecordingsTable.workspace eq workspace) and kept
        val agent = filter.agent
        // A null agent leaves every agent in.
        if (agent != null) where = where and (RecordingsTable.agent eq agent)
        // Null, empty or whitespace-only words add no title clause. ofLiteral treats % and _ in
        // the words as plain characters, and the surrounding % make it a substring match: "fix
        // bug" matches "Quick fix bug pass".
        val words = filter.words?.trim()
        if (!words.isNullOrEmpty()) {
            where = where and
                    (
                        RecordingsTable.title
                            like
                            LikePattern("%", '\\')
                                .plus(LikePattern.ofLiteral(words))
                                .plus("%")
                    )
        }
        return where
    }

    /** Rows for eviction: older than [cutoff] epoch millis and not starred. */
    fun older(cutoff: Long): List<StoredRecording> = db.read {
        // Spans every workspace, and the cutoff is exclusive, so a row with updatedAt equal to
        // cutoff is kept.
        RecordingsTable
            .selectAll()
            .where { (RecordingsTable.updatedAt less cutoff) and (RecordingsTable.starred eq false) }
            .map { it.recording() }
    }

    /** A fresh row; steps and versions arrive separately. */
    fun insert(r: StoredRecording): InsertStatement<Number> = db.write {
        // The identity columns and createdAt are set only here; fill writes the rest, including
        // sourcePath again.
        RecordingsTable.insert {
            it[id] = r.id
            it[workspace] = r.workspace
            it[agent] = r.agent
            it[sessionId] = r.sessionId
            it[sourcePath] = r.source
            it[createdAt] = r.createdAt
            it.fill(r)
        }
    }

    /** Rewrites every column of one row but its identity and creation time. */
    fun update(r: StoredRecording): Int = db.write {
        // Returns the rows changed. It is 0 when no row has r.id, and no row is inserted then.
        RecordingsTable.update({ RecordingsTable.id eq r.id }) { it.fill(r) }
    }

    /**
     * Shared by insert and update. id, workspace, agent, sessionId and createdAt are absent here,
     * so update never changes them.
     */
    private fun UpdateBuilder<*>.fill(r: StoredRecording) {
        this[RecordingsTable.sourcePath] = r.source
        // Longer titles are cut, not rejected: a 450-char title keeps its first 300 chars.
        this[RecordingsTable.title] = r.title.take(TITLE_MAX)
        this[RecordingsTable.aiTitle] = r.aiTitle
        this[RecordingsTable.cwd] = r.cwd
        this[RecordingsTable.branch] = r.branch
        this[RecordingsTable.model] = r.model
        this[RecordingsTable.agentVersion] = r.agentVersion
        this[RecordingsTable.startedAt] = r.startedAt
        this[RecordingsTable.updatedAt] = r.updatedAt
        this[RecordingsTable.turns] = r.turns
        this[RecordingsTable.steps] = r.steps
        this[RecordingsTable.inputTokens] = r.inputTokens
        this[RecordingsTable.outputTokens] = r.outputTokens
        // Sorting makes equal sets store the same string: {"b", "a"} stores "a,b". An empty set
        // stores "", which reads back as an empty set.
        this[RecordingsTable.places] = r.places.sorted().joinToString(",")
        this[RecordingsTable.starred] = r.starred
        this[RecordingsTable.imported] = r.imported
        this[RecordingsTable.stopped] = r.stopped
        this[RecordingsTable.started] = r.started
        this[RecordingsTable.readBytes] = r.readBytes
        this[RecordingsTable.lastSeq] = r.lastSeq
    }

    /** Deletes a recording with its steps, turns, and versions. 1 if a row went. */
    fun delete(id: String): Int = db.write {
        // Child rows go first and the recording row last. The return value comes only from the
        // last delete, so it is 1 or 0 however many steps were removed.
        StepsTable.deleteWhere { StepsTable.recordingId eq id }
        TurnsTable.deleteWhere { TurnsTable.recordingId eq id }
        FilesTable.deleteWhere { FilesTable.recordingId eq id }
        RecordingsTable.deleteWhere { RecordingsTable.id eq id }
    }

    /* ── turns ── */

    /** One turn by id, or null. */
    fun turn(
        recordingId: String,
        id: String,
    ): StoredTurn? = db.read {
        TurnsTable
            .selectAll()
            .where { (TurnsTable.recordingId eq recordingId) and (TurnsTable.id eq id) }
            .firstOrNull()
            ?.turn()
    }

    /** Inserts the turn or rewrites its existing row whole. */
    fun saveTurn(t: StoredTurn) {
        db.write {
            // Update first and insert only when no row matched. The pair (recordingId, id) is
            // written once, and later saves replace every other column.
            val fresh =
                TurnsTable.update({
                    (TurnsTable.recordingId eq t.recordingId) and (TurnsTable.id eq t.id)
                }) {
                    it[prompt] = t.prompt
                    it[place] = t.place
                    it[at] = t.at
                    it[endedAt] = t.endedAt
                    it[firstSeq] = t.firstSeq
                    it[lastSeq] = t.lastSeq
                } == 0
            if (fresh) {
                TurnsTable.insert {
                    it[recordingId] = t.recordingId
                    it[id] = t.id
                    it[prompt] = t.prompt
                    it[place] = t.place
                    it[at] = t.at
                    it[endedAt] = t.endedAt
                    it[firstSeq] = t.firstSeq
                    it[lastSeq] = t.lastSeq
                }
            }
        }
    }

    /** All turns of a recording, replay order. */
    fun turns(recordingId: String): List<StoredTurn> = db.read {
        TurnsTable
            .selectAll()
            .where { TurnsTable.recordingId eq recordingId }
            .orderBy(TurnsTable.firstSeq)
            .map { it.turn() }
    }

    /* ── steps ── */

    /** Seq of a step id already captured in [recordingId], or null. */
    fun stepSeq(
        recordingId: String,
        id: String,
    ): Long? = db.read {
        StepsTable
            .selectAll()
            .where { (StepsTable.recordingId eq recordingId) and (StepsTable.id eq id) }
            .firstOrNull()
            ?.get(StepsTable.seq)
    }

    /** Upserts a step: the first sight inserts seq and clock, every later sight rewrites the payload and turn. */
    fun saveStep(
        recordingId: String,
        seq: Long,
        item: AgentItemResponse,
    ) {
        // Update first and insert only when no row matched. The update leaves seq and at alone, so
        // a step keeps the position of its first sight: saved at seq 5 and saved again with seq 9,
        // it stays at 5 and the seq argument is ignored.
        db.write {
            // Serialised once, so the update and the insert store the same text.
            val json = Json.write(item)
            val updated =
                StepsTable.update({
                    (StepsTable.recordingId eq recordingId) and (StepsTable.id eq item.id)
                }) {
                    it[StepsTable.item] = json
                    it[turnId] = item.turnId
                }
            if (updated == 0) {
                StepsTable.insert {
                    it[StepsTable.recordingId] = recordingId
                    it[id] = item.id
                    it[StepsTable.seq] = seq
                    it[at] = item.startedAt
                    it[turnId] = item.turnId
                    it[StepsTable.item] = json
                }
            }
        }
    }

    /** Steps after the [after] seq, in order, at most [limit]. */
    fun steps(
        recordingId: String,
        after: Long,
        limit: Int,
    ): List<ReplayStepResponse> = db.read {
        // The bound is exclusive: pass the seq of the last step received to continue without
        // repeating it.
        StepsTable
            .selectAll()
            .where { (StepsTable.recordingId eq recordingId) and (StepsTable.seq greater after) }
            .orderBy(StepsTable.seq)
            .limit(limit)
            .map {
                ReplayStepResponse(
                    seq = it[StepsTable.seq],
                    at = it[StepsTable.at],
                    item = Json.mapper.readValue(it[StepsTable.item], AgentItemResponse::class.java),
                )
            }
    }

    /* ── file versions ── */

    /** Appends one file version. */
    fun insertVersion(v: StoredVersion): InsertStatement<Number> = db.write {
        FilesTable.insert {
            it[recordingId] = v.recordingId
            it[seq] = v.seq
            it[at] = v.at
            it[path] = v.path
            it[kind] = v.kind
            it[stepId] = v.stepId
            it[beforeHash] = v.beforeHash
            it[beforeKnown] = v.beforeKnown
            it[afterHash] = v.afterHash
            it[size] = v.size
            it[added] = v.added
            it[removed] = v.removed
        }
    }

    /** Rewrites the step, before-state, kind and line counts of the version at the same seq. */
    fun amend(v: StoredVersion): Int = db.write {
        // Matches on recordingId and seq only, so path, at, afterHash and size keep their stored
        // values. Returns 0 when no version exists at that seq.
        FilesTable.update({
            (FilesTable.recordingId eq v.recordingId) and (FilesTable.seq eq v.seq)
        }) {
            it[stepId] = v.stepId
            it[beforeHash] = v.beforeHash
            it[beforeKnown] = v.beforeKnown
            it[kind] = v.kind
            it[added] = v.added
            it[removed] = v.removed
        }
    }

    /** The newest version of [path] at or before [seq], or null — a diff's left side. */
    fun version(
        recordingId: String,
        path: String,
        seq: Long = Long.MAX_VALUE,
    ): StoredVersion? = db.read {
        // The default seq of Long.MAX_VALUE yields the newest version of the path. The bound is
        // inclusive, so a version at exactly seq is its own left side.
        FilesTable
            .selectAll()
            .where {
                (FilesTable.recordingId eq recordingId) and (FilesTable.path eq path) and
                        (FilesTable.seq lessEq seq)
            }.orderBy(FilesTable.seq, SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.version()
    }

    /** The next version of [path] after [seq], or null. */
    fun nextVersion(
        recordingId: String,
        path: String,
        seq: Long,
    ): StoredVersion? = db.read {
        // Strictly after seq, so the version at seq itself is never returned.
        FilesTable
            .selectAll()
            .where {
                (FilesTable.recordingId eq recordingId) and (FilesTable.path eq path) and
                        (FilesTable.seq greater seq)
            }.orderBy(FilesTable.seq)
            .limit(1)
            .firstOrNull()
            ?.version()
    }

    /** All versions of a recording, replay order. */
    fun versions(recordingId: String): List<StoredVersion> = db.read {
        FilesTable
            .selectAll()
            .where { FilesTable.recordingId eq recordingId }
            .orderBy(FilesTable.seq)
            .map { it.version() }
    }

    /* ── outcomes ── */

    /** Per-recording (distinct paths touched, lines added, lines removed) totals computed from FilesTable. */
    fun fileStats(recordingIds: Collection<String>): Map<String, Triple<Int, Int, Int>> {
        // Returns before querying when no ids are given. Recordings without file rows are absent
        // from the map rather than mapped to zeros. For example, a.kt versions with (3 added, 1
        // removed) and (2, 0) plus b.kt with (5, 0) give (2, 10, 1).
        if (recordingIds.isEmpty()) return emptyMap()
        return db.read {
            FilesTable
                .select(FilesTable.recordingId, FilesTable.path, FilesTable.added, FilesTable.removed)
                .where { FilesTable.recordingId inList recordingIds }
                .groupBy { it[FilesTable.recordingId] }
                .mapValues { (_, rows) ->
                    val paths = rows.map { it[FilesTable.path] }.distinct().size
                    val added = rows.sumOf { it[FilesTable.added] }
                    val removed = rows.sumOf { it[FilesTable.removed] }
                    Triple(paths, added, removed)
                }
        }
    }

    /** How many rows the store holds — [workspace]'s own when given, the whole db's otherwise. */
    fun count(workspace: String? = null): Int = db.read {
        (workspace?.let { RecordingsTable.selectAll().where { RecordingsTable.workspace eq it } }
            ?: RecordingsTable.selectAll()).count().toInt()
    }

    /** Every recording id, optionally within one [workspace]. */
    fun ids(workspace: String? = null): List<String> = db.read {
        (workspace?.let { RecordingsTable.selectAll().where { RecordingsTable.workspace eq it } }
            ?: RecordingsTable.selectAll()).map { it[RecordingsTable.id] }
    }

    /** Every content hash any version references. */
    fun hashes(): Set<String> = db.read { FilesTable.selectAll().flatMap { listOf(it[FilesTable.beforeHash], it[FilesTable.afterHash]) }.filterNotNull().toSet() }

    /** [workspace]'s recording and always-connect flags — both false when the folders row was never set. */
    fun folder(workspace: String): Pair<Boolean, Boolean> = db.read {
        // The elvis sits outside the read, so a missing folders row yields (false, false).
        FoldersTable.selectAll().where { FoldersTable.workspace eq workspace }.firstOrNull()
            ?.let { it[FoldersTable.recording] to it[FoldersTable.alwaysConnect] }
    } ?: (false to false)

    /** Clears `started` on every open capture of [workspace]; returns how many rows changed. */
    fun endStarted(workspace: String): Int = db.write {
        // Only rows still flagged started are touched, so rows already false are not counted.
        RecordingsTable.update({
            (RecordingsTable.workspace eq workspace) and (RecordingsTable.started eq true)
        }) { it[started] = false }
    }

    /** Upserts [workspace]'s recording-on and always-connect flags. */
    fun saveFolder(workspace: String, recording: Boolean, alwaysConnect: Boolean) {
        db.write {
            // Same update-then-insert as saveTurn, keyed on workspace alone.
            val fresh =
                FoldersTable.update({ FoldersTable.workspace eq workspace }) {
                    it[FoldersTable.recording] = recording
                    it[FoldersTable.alwaysConnect] = alwaysConnect
                } == 0
            if (fresh) {
                FoldersTable.insert {
                    it[FoldersTable.workspace] = workspace
                    it[FoldersTable.recording] = recording
                    it[FoldersTable.alwaysConnect] = alwaysConnect
                }
            }
        }
    }

    /**
     * Closing the store closes the database it wraps.
     */
    override fun close() = db.close()

    private fun ResultRow.recording() = StoredRecording(
        id = this[RecordingsTable.id],
        workspace = this[RecordingsTable.workspace],
        agent = this[RecordingsTable.agent],
        sessionId = this[RecordingsTable.sessionId],
        source = this[RecordingsTable.sourcePath],
        title = this[RecordingsTable.title],
        aiTitle = this[RecordingsTable.aiTitle],
        cwd = this[RecordingsTable.cwd],
        branch = this[RecordingsTable.branch],
        model = this[RecordingsTable.model],
        agentVersion = this[RecordingsTable.agentVersion],
        startedAt = this[RecordingsTable.startedAt],
        updatedAt = this[RecordingsTable.updatedAt],
        turns = this[RecordingsTable.turns],
        steps = this[RecordingsTable.steps],
        inputTokens = this[RecordingsTable.inputTokens],
        outputTokens = this[RecordingsTable.outputTokens],
        // Places are stored comma-joined; blank pieces are dropped on read
        places = this[RecordingsTable.places].split(',').filter(String::isNotBlank).toSet(),
        starred = this[RecordingsTable.starred],
        imported = this[RecordingsTable.imported],
        stopped = this[RecordingsTable.stopped],
        started = this[RecordingsTable.started],
        readBytes = this[RecordingsTable.readBytes],
        lastSeq = this[RecordingsTable.lastSeq],
        createdAt = this[RecordingsTable.createdAt],
    )

    private fun ResultRow.turn() = StoredTurn(
        recordingId = this[TurnsTable.recordingId],
        id = this[TurnsTable.id],
        prompt = this[TurnsTable.prompt],
        place = this[TurnsTable.place],
        at = this[TurnsTable.at],
        endedAt = this[TurnsTable.endedAt],
        firstSeq = this[TurnsTable.firstSeq],
        lastSeq = this[TurnsTable.lastSeq],
    )

    private fun ResultRow.version() = StoredVersion(
        recordingId = this[FilesTable.recordingId],
        seq = this[FilesTable.seq],
        at = this[FilesTable.at],
        path = this[FilesTable.path],
        kind = this[FilesTable.kind],
        stepId = this[FilesTable.stepId],
        beforeHash = this[FilesTable.beforeHash],
        beforeKnown = this[FilesTable.beforeKnown],
        afterHash = this[FilesTable.afterHash],
        size = this[FilesTable.size],
        added = this[FilesTable.added],
        removed = this[FilesTable.removed],
    )

    companion object {
        /** Cap on the stored recording title length. */
        private const val TITLE_MAX = 300

        /** Schema version 2 over the store's five tables. */
        val schema =
            SqliteDatabase.Schema(
                version = 2,
                tables =
                    listOf(
                        RecordingsTable,
                        TurnsTable,
                        StepsTable,
                        FilesTable,
                        FoldersTable,
                    ),
                name = "replay",
            )

        /** Opens the store at [file] with [schema]. */
        fun open(file: Path): ReplayStore = ReplayStore(SqliteDatabase.open(file, schema))
    }
}
