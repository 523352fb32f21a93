package app.replay

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Content-addressed gzip blob store, keyed by the lowercase SHA-256 of the
 * *decompressed* UTF-8 bytes. Blobs live at `<root>/<hash[0:2]>/<hash>.gz`.
 */
class BlobStore(private val root: Path) {
    /**
     * Writes [content] as a gzip blob and returns its lowercase SHA-256 hex key.
     * If a blob with this key already exists it is left untouched.
     */
    fun storeBlob(content: String): String {
        val bytes = content.toByteArray(Charsets.UTF_8)
        val hash = sha256Hex(bytes)
        val target = blobPath(hash)
        // Equal key means equal content, so an existing blob is not rewritten.
        if (Files.exists(target)) return hash

        Files.createDirectories(target.parent)
        // The temp file sits beside the target so the move stays on one filesystem, and the final
        // name never holds a partial blob.
        val tmp = Files.createTempFile(target.parent, hash, ".part")
        try {
            // The gzip stream is closed before the move so its trailer is written.
            Files.newOutputStream(tmp).use { out ->
                GZIPOutputStream(out).use { it.write(bytes) }
            }
            try {
                // REPLACE_EXISTING lets a concurrent writer of the same key finish first; both
                // files hold identical bytes.
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            return hash
        } catch (t: Throwable) {
            runCatching { Files.deleteIfExists(tmp) }
            throw t
        }
    }

    /** Reads the decompressed blob for [hash], or null if the hash is invalid or the blob doesn't exist. */
    fun readBlob(hash: String): String? {
        // An invalid key returns null instead of propagating the require failure.
        val path = runCatching { blobPath(hash) }.getOrNull() ?: return null
        if (!Files.isRegularFile(path)) return null
        return Files.newInputStream(path).use { input ->
            GZIPInputStream(input).use {
                String(it.readAllBytes(), Charsets.UTF_8)
            }
        }
    }

    /**
     * Deletes every blob whose content hash is not in [referenced]. Returns the number of
     * blobs removed.
     */
    fun deleteUnreferenced(referenced: Set<String>): Int {
        if (!Files.isDirectory(root)) return 0
        val deleter = UnusedBlobDeleter(referenced)
        runCatching { Files.walkFileTree(root, deleter) }
        return deleter.deletedCount
    }

    private fun blobPath(hash: String): Path {
        require(hash.length >= 2 && hash.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            "Invalid blob hash: $hash"
        }
        // For a key starting "ab12", this gives <root>/ab/ab12….gz.
        val rootAbs = root.toAbsolutePath().normalize()
        val path =
            rootAbs
                .resolve(hash.take(2))
                .resolve("$hash.gz")
                .normalize()
        require(path.startsWith(rootAbs)) { "Blob path escapes store: $hash" }
        return path
    }

    companion object Hashing {
        /** Lowercase SHA-256 hex digest — the content key for blobs. */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
    }
}
