package com.altatix.agentreplay.move

import java.security.MessageDigest

/**
 * The launch flags one tracked session was started with.
 * [carried] holds carried flags as contiguous token runs. Flags that are
 * not carried appear only in [notCarried] by name; [readable] tells
 * whether the launch flags could be read as a whole.
 * [fullAccess] marks launches started with full access.
 */
public data class LaunchFlags(
    val carried: List<CarriedFlag> = emptyList(),
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
    val fullAccess: Boolean = false,
    val notCarried: List<String> = emptyList(),
    val readable: Boolean = true,
) {
    /** Every carried token, flattened, in order. */
    public val args: List<String> get() = carried.flatMap { it.tokens }

    /** SHA-256 hex signature over carried and not-carried flags,
     *  model/effort/mode, readable, and the given full-access and
     *  ends-at-once states. Lengths are prefixed so token boundaries
     *  count; a null string is written as length -1. */
    public fun fingerprint(fullAccess: Boolean, endsAtOnce: Boolean): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Four bytes, most significant first.
        fun putInt(n: Int) = md.update(
            byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()),
        )
        fun putStr(s: String?) {
            // Null writes length -1, so it never matches an empty string's length 0.
            if (s == null) putInt(-1) else {
                val b = s.encodeToByteArray()
                putInt(b.size); md.update(b)
            }
        }
        putInt(carried.size)
        // Each flag's token count is written first, so ["--a","x"],["--b"] and ["--a"],["x","--b"]
        // hash differently.
        carried.forEach { cf -> putInt(cf.tokens.size); cf.tokens.forEach { putStr(it) } }
        putInt(notCarried.size)
        notCarried.forEach { putStr(it) }
        putStr(model)
        putStr(effort)
        putStr(mode)
        md.update(
            byteArrayOf(
                (if (readable) 1 else 0).toByte(),
                (if (fullAccess) 1 else 0).toByte(),
                (if (endsAtOnce) 1 else 0).toByte(),
            ),
        )
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
