package app.replay

import com.altatix.agentreplay.move.CarriedFlag
import com.altatix.agentreplay.move.LaunchFlags
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.jvm.internal.Ref

/**
 * Parser for a launch argv. Every flag in [valueOptions], [listOptions] and [strictMcpOption] is carried;
 * model, effort and permission mode are extracted into the returned [LaunchFlags].
 */
object LaunchArgParser {

    /** Carried flags that always take exactly one value. */
    private val valueOptions = setOf(
        "--settings", "--setting-sources", "--fallback-model", "--agent", "--agents",
        "--system-prompt", "--system-prompt-file",
        "--append-system-prompt", "--append-system-prompt-file",
    )

    /** Carried flags that can take multiple values. */
    private val listOptions = setOf(
        "--mcp-config", "--add-dir", "--plugin-dir",
        "--tools", "--allowedTools", "--allowed-tools", "--disallowedTools", "--disallowed-tools",
    )

    /** Flags that are carried as bare flags unless given `=false`. */
    private val strictMcpOption = setOf("--strict-mcp-config")

    /**
     * Carried flags whose value-arguments are filesystem paths. Relative paths are normalized to
     * cwd-absolute in [parse]; inline-JSON args are left untouched.
     */
    private val pathOptions = setOf(
        "--mcp-config", "--add-dir", "--plugin-dir",
        "--settings", "--system-prompt-file", "--append-system-prompt-file",
    )

    /**
     * Flags that are consumed and dropped. [sessionOptions] take exactly one value; [resumeOptions] take an
     * *optional* one (e.g. `--resume abc` vs bare `--resume`).
     */
    private val sessionOptions = setOf(
        "--session-id", "--name", "-n",
        "--input-format", "--output-format", "--debug-file",
    )
    private val resumeOptions = setOf("--resume", "-r", "-d")

    /** Boolean flags: every one is consumed and dropped; none takes a value argument. */
    private val booleanOptions = setOf(
        "-c", "--continue", "--fork-session", "-p", "--print",
        "--verbose", "--allow-dangerously-skip-permissions", "--include-partial-messages",
        "--replay-user-messages", "--debug-to-stderr",
    )

    /**
     * Parse [args] into [LaunchFlags]. Returns an empty result for a null argv.
     * [cwd] is the session's working directory, used to cwd-absolutize relative paths in [pathOptions] args.
     * Pass null to leave paths untouched.
     */
    fun parse(args: List<String>?, cwd: String?): LaunchFlags {
        // A null argv yields no carried flags, no model, effort or permission mode, and no skip.
        if (args == null) return LaunchFlags(emptyList(), null, null, null, false, emptyList(), false)

        val carried = mutableListOf<CarriedFlag>()
        val unread = mutableListOf<String>()
        var model: String? = null
        var effort: String? = null
        var permissionMode: String? = null
        var dangerouslySkip = false
        var sessionBypass = false

        // Shared mutable cursor: collectValues advances it past every value it consumes, so the
        // loop never re-reads a value as a flag.
        val cursor = Ref.IntRef()
        while (cursor.element < args.size) {
            val token = args[cursor.element++]
            // Tokens after a bare `--` are neither parsed nor reported in unread.
            if (token == "--") break // end of options
            // Positional tokens and a lone `-` are skipped. The value of an unknown flag also ends
            // up here.
            if (!token.startsWith("-") || token == "-") continue

            // Split at the first `=` only: `--model=a=b` gives name `--model` and inline `a=b`.
            val hasEq = token.contains('=')
            val name = token.substringBefore('=')
            val inline = if (hasEq) token.substringAfter('=') else null

            when {
                name == "--dangerously-skip-permissions" -> {
                    // A bare flag, or any inline value other than `false` in any case, turns
                    // skipping on. It never takes the next token.
                    if (!(inline?.equals("false", ignoreCase = true) ?: false)) dangerouslySkip = true
                }
                name == "--permission-mode" -> {
                    // The last occurrence wins. `bypassPermissions` clears any earlier mode, and a
                    // later ordinary mode clears the bypass. A missing value leaves both
                    // unchanged.
                    val picked = collectValues(inline, args, cursor, takeNext = true).firstOrNull()
                    if (picked != null) {
                        if (picked == "bypassPermissions") {
                            sessionBypass = true; permissionMode = null
                        } else {
                            sessionBypass = false; permissionMode = picked
                        }
                    }
                }
                name == "--model" -> collectValues(inline, args, cursor, takeNext = true).firstOrNull()?.let { model = it }
                name == "--effort" -> collectValues(inline, args, cursor, takeNext = true).firstOrNull()?.let { effort = it }
                name in strictMcpOption -> {
                    if (!(inline?.equals("false", ignoreCase = true) ?: false)) {
                        carried += CarriedFlag(name)
                    }
                }
                // List flags keep gathering after an inline value, so `--add-dir=a b -p` carries
                // [a, b]. A flag that gets no value is not carried.
                name in valueOptions || name in listOptions -> {
                    val multi = name in listOptions
                    val values = collectValues(inline, args, cursor, takeNext = true, multi = multi)
                    if (values.isNotEmpty()) {
                        val resolved = if (name in pathOptions) {
                            values.map { v -> resolvePath(v, cwd) }
                        } else values
                        carried += CarriedFlag(name, resolved)
                    }
                }
                // Consumed so their value is not seen as a flag; the result is dropped.
                name in sessionOptions -> collectValues(inline, args, cursor, takeNext = true)
                // Optional value: `--resume abc` consumes abc, but `--resume --model x` consumes
                // nothing.
                name in resumeOptions || name == "--debug" ->
                    collectValues(inline, args, cursor, takeNext = false)
                // Dropped without consuming the next token.
                name in booleanOptions -> Unit
                else -> unread += name
            }
        }

        // Skip comes from either the explicit flag or a bypassPermissions mode, whatever their
        // order.
        val skip = dangerouslySkip || sessionBypass
        return LaunchFlags(
            carried,
            model,
            effort,
            permissionMode,
            skip,
            unread,
        )
    }

    /**
     * Resolve [raw] for cross-session use: return a cwd-absolute path when the value looks like a filesystem
     * path, otherwise the raw value unchanged (inline JSON, empty, or malformed). [cwd] of null leaves
     * all values untouched.
     */
    private fun resolvePath(raw: String, cwd: String?): String {
        if (cwd == null) return raw
        val trimmed = raw.trimStart()
        // Inline-JSON (object or array) values are not paths — leave them untouched.
        if (trimmed.isEmpty() || trimmed.startsWith("{") || trimmed.startsWith("[")) return raw
        // An unparseable path string is passed through as given.
        val p = runCatching { Paths.get(raw) }.getOrNull() ?: return raw
        if (p.isAbsolute) return raw
        // Example: cwd `/home/u/proj` and raw `../cfg/mcp.json` give `/home/u/cfg/mcp.json`. An
        // unusable cwd also falls back to raw.
        return runCatching { Path.of(cwd).resolve(p).normalize().toString() }.getOrDefault(raw)
    }

    /**
     * For a flag whose name consumed [inline] (or will consume the token at [cursor]), gather its values and
     * advance [cursor] past them; [takeNext] permits consuming the immediately-following token as the value;
     * [multi] gathers every subsequent non-flag token until the next flag.
     */
    private fun collectValues(inline: String?, args: List<String>, cursor: Ref.IntRef, takeNext: Boolean, multi: Boolean = false): List<String> {
        val values = mutableListOf<String>()
        when {
            inline != null -> {
                values += inline
                // A single-value flag stops at its inline value and leaves the next token alone.
                if (!multi) return values
            }
            // The following token is taken even if it starts with `-`, so `--system-prompt -x`
            // keeps `-x`. Only `--` is refused.
            takeNext && cursor.element < args.size && args[cursor.element] != "--" -> {
                values += args[cursor.element++]
            }
        }
        // Multi flags gather until the next dash token or `--`. Other flags enter this loop only
        // when nothing was taken yet, which is the optional value. Example: [--add-dir, a, b, -p]
        // from cursor 1 gives [a, b] and leaves the cursor at 3.
        while (cursor.element < args.size && args[cursor.element] != "--" && !args[cursor.element].startsWith("-") && (multi || values.isEmpty())) {
            values += args[cursor.element++]
        }
        return values
    }
}
