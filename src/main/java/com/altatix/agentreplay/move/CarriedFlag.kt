package com.altatix.agentreplay.move

/**
 * One carried flag as a contiguous token run: the flag name then its
 * value tokens. Argv form; never a shell string.
 */
public data class CarriedFlag(
    val name: String,
    val values: List<String> = emptyList(),
) {
    /**
     * The name always comes first; a flag with no values yields just its name.
     */
    public val tokens: List<String> get() = listOf(name) + values

    /** Space-joined display form: `--name v1 v2`. */
    public val line: String get() = tokens.joinToString(" ")
}
