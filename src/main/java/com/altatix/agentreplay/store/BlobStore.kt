package com.altatix.agentreplay.store

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Content-addressed, gzipped storage for text bodies: a body is stored once under the hash of
 * its bytes, so storing identical text again reuses the existing blob.
 */
class BlobStore(private val folder: Path) {

    /** Writes [text] and returns its SHA-256 hash, skipping the write when the blob already exists. */
    fun put(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val hash = hash(bytes)
        val file = file(hash)
        // Identical text hashes to the same name, so an existing blob already holds these bytes.
        if (Files.exists(file)) return hash

        Files.createDirectories(file.parent)
        // The temp file sits beside the target so the atomic move stays on one filesystem, and its
        // .part suffix keeps sweep from matching it.
        val temp = Files.createTempFile(file.parent, hash, ".part")
        GZIPOutputStream(Files.newOutputStream(temp)).use { it.write(bytes) }
        // Concurrent writers of one hash write identical content, so replacing is harmless.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return hash
    }

    /** The blob for [hash], or null when it does not exist. */
    fun get(hash: String): String? {
        val file = file(hash)
        if (!Files.isRegularFile(file)) return null
        return GZIPInputStream(Files.newInputStream(file)).use { String(it.readAllBytes(), Charsets.UTF_8) }
    }

    /**
     * Deletes every blob whose hash is not in [keep], returning how many were removed.
     * Blobs that fail to delete are skipped and not counted.
     */
    fun sweep(keep: Set<String>): Int {
        if (!Files.isDirectory(folder)) return 0

        var removed = 0
        Files.walk(folder).use { paths ->
            paths
                .filter { it.isRegularFile() && it.name.endsWith(".gz") && it.name.removeSuffix(".gz") !in keep }
                .forEach { blob -> runCatching { Files.delete(blob) }.onSuccess { removed++ } }
        }
        return removed
    }

    /**
     * The first two hex characters shard blobs into at most 256 subfolders.
     */
    private fun file(hash: String): Path = folder.resolve(hash.take(2)).resolve("$hash.gz")

    companion object {
        // 32 digest bytes give 64 lowercase hex characters, and %02x keeps leading zeros.
        fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
