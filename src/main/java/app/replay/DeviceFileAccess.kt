package app.replay

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * The [FileSink] over the platform filesystem, limited to device files strictly under `/dev`.
 */
class DeviceFileAccess : FileSink {

    /**
     * True only for a character device strictly under `/dev` owned by the current user: normalizes [path], confirms
     * it starts with `/dev` (rejecting `/dev` itself and lookalikes), reads its `unix:mode` and owner with symlinks
     * NOT followed, and checks its file-type bits are `S_IFCHR` (0x2000). Returns false for regular files, symlinks,
     * missing paths, and anything else — including any error while reading the attributes.
     */
    override fun isWritable(path: Path): Boolean {
        // Normalize before the prefix test, so `/dev/../etc/x` becomes `/etc/x` and is refused.
        // Relative paths resolve against the JVM working directory.
        val normalized = path.toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so `/devices` does not count as under
        // `/dev`.
        if (!normalized.startsWith(devRoot) || normalized == devRoot) return false
        val mode = runCatching {
            // A filesystem without the unix attribute view throws here, and the answer is false.
            Files.getAttribute(normalized, "unix:mode", LinkOption.NOFOLLOW_LINKS) as? Int
        }.getOrNull() ?: return false
        val owner = runCatching { Files.getOwner(normalized, LinkOption.NOFOLLOW_LINKS).name }.getOrNull() ?: return false
        // File-type bits (S_IFMT) must equal a character device (S_IFCHR).
        return (mode and 0xf000) == 0x2000 && owner == System.getProperty("user.name")
    }

    /**
     * Writes [text] to the device at [path]: normalizes the path, rejects anything not strictly under `/dev` with an
     * [IllegalArgumentException], then opens it for writing *without* `CREATE` (write-only, no truncate) and NOFOLLOW,
     * writing UTF-8 bytes and closing the stream. Any I/O error propagates to the caller.
     */
    override fun writeText(path: Path, text: String) {
        val normalized = path.toAbsolutePath().normalize()
        // Only the `/dev` prefix is re-checked here; the device-type and owner checks are in
        // isWritable.
        require(normalized.startsWith(devRoot) && normalized != devRoot) { "Not a device path: $path" }
        // Without CREATE a missing path throws instead of creating a file. With NOFOLLOW a symlink
        // as the last element fails to open.
        Files.newOutputStream(normalized, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    }

    private companion object {
        private val devRoot: Path = Path.of("/dev")
    }
}
