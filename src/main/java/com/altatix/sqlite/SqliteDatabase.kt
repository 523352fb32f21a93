package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * One SQLite file behind Exposed, in WAL mode. Opening it creates the [Schema]'s tables that are
 * missing and adds their missing columns when the file holds an older schema version.
 */
class SqliteDatabase private constructor(
    private val dataSource: SQLiteDataSource,
    private val database: Database,
) : AutoCloseable {
    /** The tables of one store and the version they are at; [name] names the store. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val writeLock = Any()

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /** Writes run one at a time, so SQLite never sees two writers. */
    fun <T> write(block: JdbcTransaction.() -> T): T = synchronized(writeLock) { transaction(database) { block() } }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    companion object {
        fun open(file: Path, schema: Schema): SqliteDatabase {
            file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val config = SQLiteConfig().apply {
                setJournalMode(SQLiteConfig.JournalMode.WAL)
                setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
                setBusyTimeout(5_000)
            }
            val dataSource = SQLiteDataSource(config).apply { url = "jdbc:sqlite:${file.toAbsolutePath()}" }
            val db = SqliteDatabase(dataSource, Database.connect(dataSource))
            db.write {
                val tables = schema.tables.toTypedArray()
                SchemaUtils.create(*tables)
                val current = exec("PRAGMA user_version") { rs -> if (rs.next()) rs.getInt(1) else 0 } ?: 0
                if (current < schema.version) {
                    SchemaUtils.addMissingColumnsStatements(*tables).forEach { exec(it) }
                    exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                }
            }
            return db
        }
    }
}
