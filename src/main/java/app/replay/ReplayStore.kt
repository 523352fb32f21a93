/*
 * Stores replay recordings and their turns, steps, file versions, review decisions and
 * per-workspace flags in SQLite through Exposed queries. Each public method runs its queries
 * inside one database.read or database.write call, and inTransaction lets a caller wrap several
 * calls in one outer write block. Values go in through insert and update helpers and come back
 * through the private read* mappers, so each table's column mapping lives in one writer and one
 * reader that must stay in step. The recording listings share buildFilter, which limits rows to
 * one workspace and to recordings with turns, steps or file versions. The save* upserts run an
 * update first and insert only when it changed zero rows.
 */
package app.replay

import com.altatix.agentreplay.store.RecordingCursor
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.agentreplay.store.StoredVersion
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
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import app.replay.ReplayFileTable as VersionsTable
import app.replay.ReplayFolderTable as FlagsTable
import app.replay.ReplayRecordingTable as RecordingsTable
import app.replay.ReplayReviewDecisionTable as DecisionsTable
import app.replay.ReplayStepTable as StepsTable
import app.replay.ReplayTurnTable as TurnsTable

internal class ReplayStore(
    private val database: SqliteDatabase,
) : AutoCloseable {
    /**
     * Runs [block] inside a single database.write call and returns whatever the block returns, so
     * a caller can group several store calls under one write.
     */
    fun <T> inTransaction(block: () -> T): T = database.write { block() }

    /**
     * Looks up by id and returns the first matching row, or null when none matches.
     */
    fun findRecording(id: String): StoredRecording? = database.read {
        RecordingsTable.selectAll().where { RecordingsTable.id eq id }.firstOrNull()?.let(::readRecording)
    }

    /**
     * Matches on both agent and sessionId. If several rows share that pair, firstOrNull returns
     * whichever row the database yields first.
     */
    fun findRecordingBySession(
        agent: String,
        sessionId: String,
    ): StoredRecording? = database.read {
        RecordingsTable.selectAll()
            .where {
                // Infix calls in Kotlin share one precedence and bind left to right, so this reads
                // as (agent eq agent) and (sessionId eq sessionId). The parentheses around the
                // second test are required; without them the expression would group as ((agent eq
                // agent) and sessionId) eq sessionId.
                RecordingsTable.agent eq agent and
                    (RecordingsTable.sessionId eq sessionId)
            }
            .firstOrNull()
            ?.let(::readRecording)
    }

    /**
     * One page of recordings under [filter], newest first, keyset-paged by
     * [cursor] and skipping [exclude]. Includes only recordings with
     * something recorded.
     */
    fun listRecordings(
        workspace: String,
        filter: RecordingFilter,
        cursor: RecordingCursor?,
        exclude: Collection<String>,
        limit: Int,
    ): List<StoredRecording> =
        database.read {
            // Keyset paging: the cursor holds the last row's updatedAt and id, and the next page
            // takes only rows that come strictly after it in (updatedAt DESC, id DESC) order. For
            // example, cursor (100, "b") admits rows with updatedAt 99, and rows with updatedAt
            // 100 and id "a". The id tie-break keeps rows with equal updatedAt from being skipped
            // or repeated across pages, so orderBy must keep the same two keys in the same
            // directions.
            RecordingsTable.selectAll()
                .where {
                    buildFilter(workspace, filter).let { where ->
                        if (cursor == null) {
                            where
                        } else {
                            where and (RecordingsTable.updatedAt.less(cursor.updatedAt) or
                                (RecordingsTable.updatedAt.eq(cursor.updatedAt) and RecordingsTable.id.less(cursor.id)))
                        }
                    }.let { where ->
                        if (exclude.isEmpty()) where else where and RecordingsTable.id.notInList(exclude)
                    }
                }
                .orderBy(RecordingsTable.updatedAt to SortOrder.DESC, RecordingsTable.id to SortOrder.DESC)
                .limit(limit)
                .map(::readRecording)
        }

    /** The subset of [ids] matching [filter]. */
    fun listRecordingsIn(
        workspace: String,
        filter: RecordingFilter,
        ids: Collection<String>,
    ): List<StoredRecording> {
        // Returns early for an empty id list, so no query is built with an empty IN list.
        if (ids.isEmpty()) return emptyList()
        return database.read {
            RecordingsTable.selectAll()
                .where { buildFilter(workspace, filter) and RecordingsTable.id.inList(ids) }
                .map(::readRecording)
        }
    }

    /** Cheap COUNT(*) over [filter] — no row materialization. */
    fun countRecordingsMatching(
        workspace: String,
        filter: RecordingFilter,
    ): Int = database.read {
        // Uses the same buildFilter as listRecordings. With no cursor and no exclusions, this
        // count equals the number of rows listRecordings would page through.
        RecordingsTable.selectAll().where { buildFilter(workspace, filter) }.count().toInt()
    }

    /** All ids matching [filter]; only the id column is selected. */
    fun listRecordingIdsMatching(
        workspace: String,
        filter: RecordingFilter,
    ): List<String> = database.read {
        // Selects only the id column. Rows come back in database order with no limit applied.
        RecordingsTable.select(RecordingsTable.id)
            .where { buildFilter(workspace, filter) }
            .map { it[RecordingsTable.id] }
    }

    /** Agents present in [workspace] that have something recorded, alphabetized. */
    fun listAgents(workspace: String): List<String> = database.read {
        // withDistinct returns each agent once. Rows are filtered through a default-constructed
        // RecordingFilter, so the workspace and activity rules of the listings apply here too.
        // Sorting happens in Kotlin after the query.
        RecordingsTable.select(RecordingsTable.agent)
            .withDistinct()
            .where {
                buildFilter(workspace, RecordingFilter())
            }
            .map { it[RecordingsTable.agent] }
            .sorted()
    }

    /**
     * Filter for [workspace] and [filter], limited to recordings that have
     * something to show (any turns, steps, or file versions), so file-only
     * recordings still list.
     */
    private fun buildFilter(
        workspace: String,
        filter: RecordingFilter,
    ): Op<Boolean> {
        // A recording counts as active when turns > 0, steps > 0, or a correlated EXISTS subquery
        // finds a versions row whose recordingId equals the outer recording's id. For example, a
        // row with turns 0 and steps 0 but one stored file version still matches.
        val hasActivity = (RecordingsTable.turns greater 0)
            .or(RecordingsTable.steps greater 0)
            .or(
                VersionsTable.select(VersionsTable.recordingId)
                    .where { VersionsTable.recordingId eq RecordingsTable.id }
                    .let { org.jetbrains.exposed.v1.core.exists(it) },
            )
        // Each call starts from the workspace and activity conditions, and the optional filters
        // below only add AND clauses to them.
        var op = (RecordingsTable.workspace eq workspace) and hasActivity
        // Agent is an exact match, applied only when the filter names one.
        filter.agent?.let { op = op and (RecordingsTable.agent eq it) }
        // The search words are trimmed first, and blank input adds no clause. The text is wrapped
        // as %words% with backslash as the escape character, and LikePattern.ofLiteral escapes the
        // LIKE wildcards in the user's text. So "50%" matches only titles that contain the literal
        // "50%".
        filter.words?.trim()?.takeIf(String::isNotEmpty)?.let { words ->
            op = op and
                RecordingsTable.title.like(LikePattern("%", '\\') + LikePattern.ofLiteral(words) + "%")
        }
        return op
    }

    /**
     * Every unstarred recording older than [cutoff].
     * Uses `updatedAt` when set, otherwise `createdAt`.
     */
    fun listRecordingsOlderThan(cutoff: Long): List<StoredRecording> =
        database.read {
            // updatedAt is used when it is above 0; when it is exactly 0, createdAt is used
            // instead. With cutoff 1000: updatedAt 900 matches; updatedAt 0 with createdAt 500
            // matches; updatedAt 1200 with createdAt 500 does not. A negative updatedAt fits
            // neither branch. Starred recordings are always left out.
            RecordingsTable.selectAll()
                .where {
                    (
                        (
                            (RecordingsTable.updatedAt greater 0L) and (RecordingsTable.updatedAt less cutoff)
                            ) or ((RecordingsTable.updatedAt eq 0L) and (RecordingsTable.createdAt less cutoff))
                        ) and (RecordingsTable.starred eq false)
                }
                .map(::readRecording)
        }

    /**
     * Only the insert sets id, workspace, agent, sessionId and createdAt. updateRecording never
     * changes them.
     */
    fun insertRecording(recording: StoredRecording): InsertStatement<Number> =
        database.write {
            RecordingsTable.insert {
                it[id] = recording.id
                it[workspace] = recording.workspace
                it[agent] = recording.agent
                it[sessionId] = recording.sessionId
                it[sourcePath] = recording.source
                it[createdAt] = recording.createdAt
                // Fills the columns that insert and update share, so inserts and updates store
                // those fields the same way.
                setRecordingValues(it, recording)
            }
        }

    /**
     * Updates by id and returns the number of rows changed. If no recording has that id, it
     * returns 0 and inserts nothing.
     */
    fun updateRecording(recording: StoredRecording): Int = database.write {
        RecordingsTable.update(where = { RecordingsTable.id eq recording.id }) {
            setRecordingValues(it, recording)
        }
    }

    /**
     * Any column added here reaches both insertRecording and updateRecording. The matching read
     * belongs in readRecording.
     */
    private fun setRecordingValues(
        statement: org.jetbrains.exposed.v1.core.statements.UpdateBuilder<*>,
        recording: StoredRecording,
    ) {
        with(statement) {
            this[RecordingsTable.sourcePath] = recording.source
            // Stores at most the first 300 characters of the title, so readRecording returns the
            // shortened title for longer ones.
            this[RecordingsTable.title] = recording.title.take(300)
            this[RecordingsTable.aiTitle] = recording.aiTitle
            this[RecordingsTable.cwd] = recording.cwd
            this[RecordingsTable.branch] = recording.branch
            this[RecordingsTable.model] = recording.model
            this[RecordingsTable.agentVersion] = recording.agentVersion
            this[RecordingsTable.startedAt] = recording.startedAt
            this[RecordingsTable.updatedAt] = recording.updatedAt
            this[RecordingsTable.turns] = recording.turns
            this[RecordingsTable.steps] = recording.steps
            this[RecordingsTable.inputTokens] = recording.inputTokens
            this[RecordingsTable.outputTokens] = recording.outputTokens
            // Places are stored as one sorted, comma-joined string; for example {"src", "docs"}
            // becomes "docs,src". readRecording splits on commas and drops blank parts, so an
            // empty set round-trips to an empty set. A place name that itself contains a comma
            // comes back as two places.
            this[RecordingsTable.places] = recording.places.sorted().joinToString(",")
            this[RecordingsTable.starred] = recording.starred
            this[RecordingsTable.imported] = recording.imported
            this[RecordingsTable.stopped] = recording.stopped
            this[RecordingsTable.started] = recording.started
            this[RecordingsTable.readBytes] = recording.readBytes
            this[RecordingsTable.lastSeq] = recording.lastSeq
            this[RecordingsTable.readWith] = recording.readWith
        }
    }

    /** Removes a recording's steps, turns and versions; its recordings row stays. */
    fun deleteRecordingContents(recordingId: String): Int = database.write {
        // The lambda's last expression is the versions delete, so the returned Int counts only
        // deleted versions rows. Decisions and the recordings row are left in place.
        StepsTable.deleteWhere { StepsTable.recordingId eq recordingId }
        TurnsTable.deleteWhere { TurnsTable.recordingId eq recordingId }
        VersionsTable.deleteWhere { VersionsTable.recordingId eq recordingId }
    }

    /**
     * Deletes the child rows before the recordings row, and returns the number of recordings rows
     * removed.
     */
    fun deleteRecording(recordingId: String): Int = database.write {
        DecisionsTable.deleteWhere { DecisionsTable.recordingId eq recordingId }
        StepsTable.deleteWhere { StepsTable.recordingId eq recordingId }
        TurnsTable.deleteWhere { TurnsTable.recordingId eq recordingId }
        VersionsTable.deleteWhere { VersionsTable.recordingId eq recordingId }
        RecordingsTable.deleteWhere { RecordingsTable.id eq recordingId }
    }

    /**
     * No orderBy is applied, so decisions come back in database order.
     */
    fun listDecisions(recordingId: String): List<StoredDecision> = database.read {
        DecisionsTable.selectAll()
            .where { DecisionsTable.recordingId eq recordingId }
            .map(::readDecision)
    }

    /**
     * Upserts by (recordingId, turnId) inside one write block: the update changes state, note,
     * lastSeq and updatedAt, and the insert runs only when no row matched.
     */
    fun saveDecision(decision: StoredDecision) {
        database.write {
            val updated = DecisionsTable.update(
                where = {
                    DecisionsTable.recordingId eq decision.recordingId and
                        (DecisionsTable.turnId eq decision.turnId)
                },
            ) {
                it[state] = decision.state
                it[note] = decision.note
                it[lastSeq] = decision.lastSeq
                it[updatedAt] = decision.updatedAt
            }
            if (updated == 0) {
                DecisionsTable.insert {
                    it[recordingId] = decision.recordingId
                    it[turnId] = decision.turnId
                    it[state] = decision.state
                    it[note] = decision.note
                    it[lastSeq] = decision.lastSeq
                    it[updatedAt] = decision.updatedAt
                }
            }
        }
    }

    /**
     * Returns the number of decision rows removed; it is 0 when that turn had none.
     */
    fun deleteDecision(
        recordingId: String,
        turnId: String,
    ): Int = database.write {
        DecisionsTable.deleteWhere {
            (DecisionsTable.recordingId eq recordingId) and (DecisionsTable.turnId eq turnId)
        }
    }

    /**
     * Finds a turn by recording and turn id, or returns null when there is none.
     */
    fun findTurn(
        recordingId: String,
        turnId: String,
    ): StoredTurn? = database.read {
        TurnsTable.selectAll()
            .where { TurnsTable.recordingId eq recordingId and (TurnsTable.id eq turnId) }
            .firstOrNull()
            ?.let(::readTurn)
    }

    /** Upserts one turn's summary (prompt + place + its step index span). */
    fun saveTurn(turn: StoredTurn) {
        // Upserts by (recordingId, id). The turn's at value is stored in the startedAt column, and
        // readTurn maps it back.
        database.write {
            val updated = TurnsTable.update(
                where = { TurnsTable.recordingId eq turn.recordingId and (TurnsTable.id eq turn.id) },
            ) {
                it[prompt] = turn.prompt
                it[place] = turn.place
                it[startedAt] = turn.at
                it[endedAt] = turn.endedAt
                it[firstSeq] = turn.firstSeq
                it[lastSeq] = turn.lastSeq
            }
            if (updated == 0) {
                TurnsTable.insert {
                    it[recordingId] = turn.recordingId
                    it[id] = turn.id
                    it[prompt] = turn.prompt
                    it[place] = turn.place
                    it[startedAt] = turn.at
                    it[endedAt] = turn.endedAt
                    it[firstSeq] = turn.firstSeq
                    it[lastSeq] = turn.lastSeq
                }
            }
        }
    }

    /**
     * Orders turns by firstSeq, so they come out in the order their first steps were recorded.
     */
    fun listTurns(recordingId: String): List<StoredTurn> = database.read {
        TurnsTable.selectAll()
            .where { TurnsTable.recordingId eq recordingId }
            .orderBy(TurnsTable.firstSeq to SortOrder.ASC)
            .map(::readTurn)
    }

    /**
     * Returns the stored seq for the step with this item id, or null when the recording has no
     * such step.
     */
    fun findStepSeq(
        recordingId: String,
        itemId: String,
    ): Long? = database.read {
        StepsTable.selectAll()
            .where { StepsTable.recordingId eq recordingId and (StepsTable.id eq itemId) }
            .firstOrNull()
            ?.get(StepsTable.seq)
    }

    /**
     * The response is serialized once with Json.write and the text is reused by both branches. An
     * update changes only item and turnId, so seq and timestamp keep their first-insert values.
     * For example, a step first saved at seq 5 and saved again with seq 9 stays at seq 5.
     */
    fun saveStep(
        recordingId: String,
        seq: Long,
        response: AgentItemResponse,
    ) {
        database.write {
            val item = Json.write(response)
            val updated = StepsTable.update(
                where = {
                    StepsTable.recordingId eq recordingId and (StepsTable.id eq response.id)
                },
            ) {
                it[StepsTable.item] = item
                it[turnId] = response.turnId
            }
            if (updated == 0) {
                StepsTable.insert {
                    it[StepsTable.recordingId] = recordingId
                    it[id] = response.id
                    it[StepsTable.seq] = seq
                    it[timestamp] = response.startedAt
                    it[turnId] = response.turnId
                    it[StepsTable.item] = item
                }
            }
        }
    }

    /**
     * afterSeq is exclusive, so passing the last seq returned fetches the next page of at most
     * limit steps in ascending seq order. The item text is parsed with Json.mapper into
     * AgentItemResponse, so it must stay readable as that type after saveStep writes it with
     * Json.write.
     */
    fun listSteps(
        recordingId: String,
        afterSeq: Long,
        limit: Int,
    ): List<ReplayStepResponse> = database.read {
        StepsTable.selectAll()
            .where { StepsTable.recordingId eq recordingId and StepsTable.seq.greater(afterSeq) }
            .orderBy(StepsTable.seq to SortOrder.ASC)
            .limit(limit)
            .map { row ->
                ReplayStepResponse(
                    seq = row[StepsTable.seq],
                    at = row[StepsTable.timestamp],
                    item = Json.mapper.readValue(
                        row[StepsTable.item],
                        AgentItemResponse::class.java,
                    ),
                )
            }
    }

    /**
     * Inserts a new row with no existence check. updateVersion later finds the row by
     * (recordingId, seq).
     */
    fun insertVersion(version: StoredVersion): InsertStatement<Number> =
        database.write {
            VersionsTable.insert {
                it[recordingId] = version.recordingId
                it[seq] = version.seq
                it[timestamp] = version.at
                it[path] = version.path
                it[kind] = version.kind
                it[stepId] = version.stepId
                it[beforeHash] = version.beforeHash
                it[beforeKnown] = version.beforeKnown
                it[afterHash] = version.afterHash
                it[size] = version.size
                it[added] = version.added
                it[removed] = version.removed
            }
        }

    /**
     * Matches on (recordingId, seq) and never changes path or timestamp. Returns 0 when no such
     * version exists.
     */
    fun updateVersion(version: StoredVersion): Int = database.write {
        VersionsTable.update(
            where = {
                VersionsTable.recordingId eq version.recordingId and (VersionsTable.seq eq version.seq)
            },
        ) {
            it[stepId] = version.stepId
            it[beforeHash] = version.beforeHash
            it[beforeKnown] = version.beforeKnown
            it[afterHash] = version.afterHash
            it[size] = version.size
            it[kind] = version.kind
            it[added] = version.added
            it[removed] = version.removed
        }
    }

    /**
     * Returns the newest version of path with seq at or below the given seq, that is, the version
     * in effect at that point. With versions at seq 3 and 7: seq 5 gives 3, seq 7 gives 7, and seq
     * 2 gives null. The default Long.MAX_VALUE yields the latest version.
     */
    fun findVersionAt(
        recordingId: String,
        path: String,
        seq: Long = Long.MAX_VALUE,
    ): StoredVersion? = database.read {
        VersionsTable.selectAll()
            .where {
                VersionsTable.recordingId eq recordingId and
                    (VersionsTable.path eq path) and
                    VersionsTable.seq.lessEq(seq)
            }
            .orderBy(VersionsTable.seq to SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.let(::readVersion)
    }

    /**
     * The first version of [path] strictly after [seq], if any. `findVersionAt`
     * returns the version in effect at a seq.
     */
    fun findVersionAfter(
        recordingId: String,
        path: String,
        seq: Long,
    ): StoredVersion? = database.read {
        // With versions of the path at seq 3 and 7: seq 3 gives 7, seq 5 gives 7, and seq 7 gives
        // null.
        VersionsTable.selectAll()
            .where {
                VersionsTable.recordingId eq recordingId and
                    (VersionsTable.path eq path) and
                    VersionsTable.seq.greater(seq)
            }
            .orderBy(VersionsTable.seq to SortOrder.ASC)
            .limit(1)
            .firstOrNull()
            ?.let(::readVersion)
    }

    /**
     * Lists every version of the recording in ascending seq order, across all paths.
     */
    fun listVersions(recordingId: String): List<StoredVersion> = database.read {
        VersionsTable.selectAll()
            .where { VersionsTable.recordingId eq recordingId }
            .orderBy(VersionsTable.seq to SortOrder.ASC)
            .map(::readVersion)
    }

    /**
     * Per-recording diff summaries (changed files, added, removed lines).
     * Recordings without versions are absent from the map.
     */
    fun summarizeVersions(recordingIds: Collection<String>): Map<String, Triple<Int, Int, Int>> {
        // Returns early for an empty id list, so no query runs with an empty IN list.
        if (recordingIds.isEmpty()) return emptyMap()
        return database.read {
            // Fetches four columns and groups the rows in Kotlin. Each triple is (distinct paths,
            // sum of added, sum of removed). For example, rows (a.kt, +2, -1), (a.kt, +3, 0) and
            // (b.kt, +1, -4) give (2, 6, 5).
            VersionsTable.select(VersionsTable.recordingId, VersionsTable.path, VersionsTable.added, VersionsTable.removed)
                .where { VersionsTable.recordingId inList recordingIds }
                .groupBy { it[VersionsTable.recordingId] }
                .mapValues { (_, rows) ->
                    Triple(
                        rows.map { it[VersionsTable.path] }.distinct().size,
                        rows.sumOf { it[VersionsTable.added] },
                        rows.sumOf { it[VersionsTable.removed] },
                    )
                }
        }
    }

    /**
     * Counts every recording, or only those in [workspace], with no activity rule. The result can
     * therefore be larger than countRecordingsMatching for the same workspace.
     */
    fun countRecordingsInWorkspace(workspace: String? = null): Int = database.read {
        if (workspace == null) {
            RecordingsTable.selectAll().count().toInt()
        } else {
            RecordingsTable.selectAll().where { RecordingsTable.workspace eq workspace }.count().toInt()
        }
    }

    /**
     * Like countRecordingsInWorkspace, this skips buildFilter. A null workspace returns the ids of
     * every recording.
     */
    fun listRecordingIds(workspace: String?): List<String> = database.read {
        if (workspace == null) {
            RecordingsTable.selectAll().map { it[RecordingsTable.id] }
        } else {
            RecordingsTable.selectAll()
                .where { RecordingsTable.workspace eq workspace }
                .map { it[RecordingsTable.id] }
        }
    }

    /** Every before/after hash referenced by any version. */
    fun listKnownHashes(): Set<String> = database.read {
        // Reads every versions row. Null hashes are dropped, and the Set removes repeats shared
        // between versions.
        VersionsTable.selectAll()
            .flatMap { row ->
                listOfNotNull(row[VersionsTable.beforeHash], row[VersionsTable.afterHash])
            }
            .toSet()
    }

    /**
     * Returns (recording, alwaysConnect) for the workspace. The elvis sits outside the read, so a
     * workspace with no flags row yields (false, false).
     */
    fun getFlags(workspace: String): Pair<Boolean, Boolean> = database.read {
        FlagsTable.selectAll()
            .where { FlagsTable.workspace eq workspace }
            .firstOrNull()
            ?.let { it[FlagsTable.recording] to it[FlagsTable.alwaysConnect] }
    } ?: (false to false)

    /** Clears the `started` mark on every recording of [workspace]. */
    fun clearStarted(workspace: String): Int = database.write {
        // Only rows whose started mark is currently true are updated, so the returned count is how
        // many marks were actually cleared.
        RecordingsTable.update(
            where = { (RecordingsTable.workspace eq workspace) and (RecordingsTable.started eq true) },
        ) { it[started] = false }
    }

    /**
     * Upserts by workspace: the update runs first, and a new flags row is inserted only when none
     * existed.
     */
    fun saveFlags(
        workspace: String,
        recording: Boolean,
        alwaysConnect: Boolean,
    ) {
        database.write {
            val updated = FlagsTable.update(where = { FlagsTable.workspace eq workspace }) {
                it[FlagsTable.recording] = recording
                it[FlagsTable.alwaysConnect] = alwaysConnect
            }
            if (updated == 0) {
                FlagsTable.insert {
                    it[FlagsTable.workspace] = workspace
                    it[FlagsTable.recording] = recording
                    it[FlagsTable.alwaysConnect] = alwaysConnect
                }
            }
        }
    }

    /**
     * Closing the store closes the database it was built with.
     */
    override fun close() {
        database.close()
    }

    /**
     * Mirrors insertRecording together with setRecordingValues. The places column is split back
     * into a set here.
     */
    private fun readRecording(row: ResultRow): StoredRecording =
        StoredRecording(
            id = row[RecordingsTable.id],
            workspace = row[RecordingsTable.workspace],
            agent = row[RecordingsTable.agent],
            sessionId = row[RecordingsTable.sessionId],
            source = row[RecordingsTable.sourcePath],
            title = row[RecordingsTable.title],
            aiTitle = row[RecordingsTable.aiTitle],
            cwd = row[RecordingsTable.cwd],
            branch = row[RecordingsTable.branch],
            model = row[RecordingsTable.model],
            agentVersion = row[RecordingsTable.agentVersion],
            startedAt = row[RecordingsTable.startedAt],
            updatedAt = row[RecordingsTable.updatedAt],
            turns = row[RecordingsTable.turns],
            steps = row[RecordingsTable.steps],
            inputTokens = row[RecordingsTable.inputTokens],
            outputTokens = row[RecordingsTable.outputTokens],
            places = row[RecordingsTable.places]
                .split(",")
                .filter(String::isNotBlank)
                .toSet(),
            starred = row[RecordingsTable.starred],
            imported = row[RecordingsTable.imported],
            stopped = row[RecordingsTable.stopped],
            started = row[RecordingsTable.started],
            readBytes = row[RecordingsTable.readBytes],
            lastSeq = row[RecordingsTable.lastSeq],
            readWith = row[RecordingsTable.readWith],
            createdAt = row[RecordingsTable.createdAt],
        )

    /**
     * Maps the startedAt column back to StoredTurn.at, the reverse of saveTurn.
     */
    private fun readTurn(row: ResultRow): StoredTurn =
        StoredTurn(
            recordingId = row[TurnsTable.recordingId],
            id = row[TurnsTable.id],
            prompt = row[TurnsTable.prompt],
            place = row[TurnsTable.place],
            at = row[TurnsTable.startedAt],
            endedAt = row[TurnsTable.endedAt],
            firstSeq = row[TurnsTable.firstSeq],
            lastSeq = row[TurnsTable.lastSeq],
        )

    /**
     * Builds a StoredDecision from one decisions row. Each field is read from the column of the
     * same name.
     */
    private fun readDecision(row: ResultRow): StoredDecision =
        StoredDecision(
            recordingId = row[DecisionsTable.recordingId],
            turnId = row[DecisionsTable.turnId],
            state = row[DecisionsTable.state],
            note = row[DecisionsTable.note],
            lastSeq = row[DecisionsTable.lastSeq],
            updatedAt = row[DecisionsTable.updatedAt],
        )

    /**
     * Maps the timestamp column to StoredVersion.at, the reverse of insertVersion.
     */
    private fun readVersion(row: ResultRow): StoredVersion =
        StoredVersion(
            recordingId = row[VersionsTable.recordingId],
            seq = row[VersionsTable.seq],
            at = row[VersionsTable.timestamp],
            path = row[VersionsTable.path],
            kind = row[VersionsTable.kind],
            stepId = row[VersionsTable.stepId],
            beforeHash = row[VersionsTable.beforeHash],
            beforeKnown = row[VersionsTable.beforeKnown],
            afterHash = row[VersionsTable.afterHash],
            size = row[VersionsTable.size],
            added = row[VersionsTable.added],
            removed = row[VersionsTable.removed],
        )

    companion object {
        // Lists all six tables under the name "replay". open passes this schema to
        // SqliteDatabase.open.
        val schema = SqliteDatabase.Schema(
            version = 3,
            tables = listOf(RecordingsTable, TurnsTable, StepsTable, VersionsTable, FlagsTable, DecisionsTable),
            name = "replay",
        )

        // Opens or creates the database file at [path] with this schema, and hands it to a new
        // store, which then owns it.
        fun open(path: Path): ReplayStore = ReplayStore(SqliteDatabase.open(path, schema))
    }
}
