/*
 * Checks two pure functions over a claude command line. LaunchArgParser.parse sorts argv into
 * flags to carry, values it reads into model, effort, mode and full access, flag names it lists as
 * not carried, and flags it drops. LaunchFlags.fingerprint must give a different result for every
 * field and for each of its two Boolean arguments.
 */
package app.replay

import com.altatix.agentreplay.move.CarriedFlag
import com.altatix.agentreplay.move.LaunchFlags
import kotlin.test.Test
import kotlin.test.assertEquals

class LaunchArgParserTest {
    @Test fun parseCarriesDropsAndResolves() {
        // Values attach in both the spaced and the "=" spelling, and "--model=a=b" splits only at
        // the first '='. A value starting with '-' is still taken as a value, so "-x" stays with
        // --system-prompt and "-y" leaves with the dropped --session-id. Nothing after "--" is
        // read as a flag, so the model stays "a=b" rather than "z".
        val argv = listOf(
            "claude", "-c", "--model=a=b", "--add-dir=sub", "../x", "-p", "--mcp-config", "{\"a\":1}",
            "--system-prompt", "-x", "--session-id", "-y", "--resume", "--effort", "high",
            "--permission-mode", "bypassPermissions", "--dangerously-skip-permissions=false",
            "--strict-mcp-config", "--strict-mcp-config=FALSE", "--unknown=v", "--", "--model", "z",
        )
        // Relative --add-dir values resolve against "/w/p": "sub" gives "/w/p/sub" and "../x"
        // gives "/w/x". The repeated --strict-mcp-config yields one bare entry, and "--unknown=v"
        // is listed by its name only. Full access comes out true even with
        // "--dangerously-skip-permissions=false" present.
        val expected = LaunchFlags(
            carried = listOf(
                CarriedFlag("--add-dir", listOf("/w/p/sub", "/w/x")),
                CarriedFlag("--mcp-config", listOf("{\"a\":1}")),
                CarriedFlag("--system-prompt", listOf("-x")),
                CarriedFlag("--strict-mcp-config"),
            ),
            model = "a=b", effort = "high", fullAccess = true, notCarried = listOf("--unknown"),
        )
        assertEquals(expected, LaunchArgParser.parse(argv, "/w/p"))
        // A later ordinary mode clears the bypass.
        val modes = listOf("--permission-mode", "bypassPermissions", "--permission-mode=plan", "--add-dir", "rel")
        // With no folder to resolve against, "rel" stays relative.
        assertEquals(LaunchFlags(listOf(CarriedFlag("--add-dir", listOf("rel"))), mode = "plan"), LaunchArgParser.parse(modes, null))
        // A null argv gives flags marked unreadable.
        assertEquals(LaunchFlags(readable = false), LaunchArgParser.parse(null, "/w"))
    }

    @Test fun fingerprintChangesWithEachInput() {
        val base = LaunchFlags(listOf(CarriedFlag("--a", listOf("x")), CarriedFlag("--b")))
        // The fourth entry regroups the same tokens "--a x --b" into different flags, and model ""
        // must print differently from no model.
        val prints = listOf(
            base.fingerprint(false, false),
            base.fingerprint(true, false),
            base.fingerprint(false, true),
            base.copy(carried = listOf(CarriedFlag("--a"), CarriedFlag("x", listOf("--b")))).fingerprint(false, false),
            base.copy(notCarried = listOf("--u")).fingerprint(false, false),
            base.copy(model = "m").fingerprint(false, false),
            base.copy(model = "").fingerprint(false, false),
            base.copy(effort = "m").fingerprint(false, false),
            base.copy(mode = "m").fingerprint(false, false),
            base.copy(readable = false).fingerprint(false, false),
        )
        assertEquals(prints.size, prints.toSet().size)
        assertEquals(base.fingerprint(false, false), base.copy().fingerprint(false, false))
        // The fingerprint is 64 characters long.
        assertEquals(64, prints[0].length)
    }
}
