/*
 * Defines what a replay agent supplies: its identity, its setup, session lookup and loading, and
 * listing and comparison of file paths.
 */
package app.replay

import com.altatix.agentreplay.source.SessionDriver
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Path

interface ReplayAgent {
  val id: String
  val name: String
  val agentTab: String

  fun fetchSetup(): ReplayAgentSetupResponse

  /**
   * Returns null unless an implementation overrides it, so agents need not resolve session IDs.
   */
  fun lookupSession(sessionId: String): String? = null

  fun listFiles(): List<Path>

  fun diffPaths(left: Path, right: Path): String

  fun contentsMatch(left: Path, right: Path): Boolean?

  fun listPathsSince(encoded: Path, since: Long): List<Path>

  fun loadSession(path: Path): ReplayReader

  /** Session drivers this agent provides, by key. */
  fun sessionDrivers(): Map<String, SessionDriver>
}
