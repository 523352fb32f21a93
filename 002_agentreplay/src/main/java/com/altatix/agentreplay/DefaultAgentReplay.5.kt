package com.altatix.agentreplay

import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.eventlog.EventStreams
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DefaultAgentReplay(
  private val store: ReplayStore,
  private val sources: List<AgentLogSource>,
  private val onChanged: () -> Unit = {},
  private val now: () -> Long = { System.currentTimeMillis() }
) : AgentReplay {

  // SupervisorJob keeps one failed child coroutine from cancelling the scope and the delayed
  // refreshes launched in it.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // All mutable state is guarded by being touched only on this channel loop.
  private val work = Channel<Work>(Channel.UNLIMITED)
  private var folder: Path? = null
  private val watching = mutableSetOf<String>()
  private val followed = HashMap<Path, Followed>()
  private val active = HashMap<String, Active>()
  private var drivers: Map<String, Map<String, SessionDriver>> = emptyMap()
  private var driversAt = 0L
  private val seen = AtomicReference(Seen(emptyMap(), null))
  private var trailing = false

  private val attributions = AtomicReference<List<Attribution>>(emptyList())
  private val published = MutableStateFlow(emptyList<ReplayRecordingResponse>())
  private val streams = EventStreams<ReplayStepResponse> { recordingId ->
    appendEnd(Companion.end("ended"), recordingId, now())
    onChanged()
  }
  private var publishPending = false

  // Re-list the session drivers at most once a second unless forced.
  private fun refreshDrivers(force: Boolean) {
    val nowT = now()
    // Within a second of the last listing, schedule at most one delayed forced refresh instead of
    // listing now.
    if (!force && nowT - driversAt < 1_000) {
      // Keep one refresh pending so a finished session's work is not missed.
      if (!trailing) {
        trailing = true
        scope.launch {
          delay(1_000)
          // The delayed refresh goes back through the work channel so it touches state only on the
          // loop.
          work.trySend(Work.Call {
            trailing = false
            refreshDrivers(true)
          })
        }
      }
      return
    }
    driversAt = nowT
    setDrivers(sources.associate { source ->
      source.id to runCatching { source.drivers() }.getOrElse { emptyMap() }
    })
    // A replay whose session is gone from the driver index has ended.
    for (activeEntry in active.values) {
      // Streams already closed are skipped so an end step is not published twice.
      if (!streams.isOpen(activeEntry.recordingId)) continue
      val stored = store.recording(activeEntry.recordingId) ?: continue
      if (driverOf(stored.agent, stored.sessionId) == null) {
        streams.publish(
          activeEntry.recordingId,
          Companion.end("ended")
        )
      }
    }
    publish()
  }

  private fun driverOf(agent: String, session: String): SessionDriver? =
    seen.get().drivers[agent]?.get(session)

  // Uses the driver's own location, then the followed log's last one, then the only distinct
  // place; ["a","a"] gives "a", ["a","b"] gives "terminal".
  private fun whereOf(
    driver: SessionDriver,
    recordingId: String,
    places: Collection<String>
  ): String = driver.where
    ?: followed.values.firstOrNull { it.recordingId == recordingId }?.lastWhere
    ?: (places.distinct().singleOrNull() ?: "terminal")

  // Coalesce bursts of publish requests into one queued publish.
  private fun publishLater() {
    if (publishPending) return
    publishPending = true
    // The flag is cleared before publishing, so requests made during a publish queue one more.
    work.trySend(Work.Call {
      publishPending = false
      publish()
    })
  }

  /**
   * Publish the recordings of sessions with a known driver that belong to the
   * open folder, and drop watches on recordings no longer listed.
   */
  private fun publish() {
    // Nothing is published until a folder is open.
    val root = folder ?: return
    val recordings = drivers.flatMap { (agent, drv) ->
      drv.keys.mapNotNull { store.bySession(agent, it) }
    }.filter { it.workspace == root.toString() }
    published.value = responses(recordings)
      .map { withLive(it) }
      .sortedByDescending { it.updatedAt }
    // Watches on recordings outside this folder or without a driver are dropped.
    if (watching.isNotEmpty()) watching.retainAll(recordings.map { it.id }.toSet())
  }

  /**
   * Merge the followed log's live state (title, places, turns, driver
   * location) into a recording response.
   */
  private fun withLive(response: ReplayRecordingResponse): ReplayRecordingResponse {
    // Recordings still being captured are returned without the followed log's state.
    if (response.recording) return response
    val follow = followed.values.firstOrNull { it.recordingId == response.id } ?: return response
    val places = (response.places + follow.places.values).distinct().sorted()
    return response.copy(
      title = if (response.turns > 0) response.title else follow.title ?: response.title,
      turns = maxOf(response.turns, follow.places.size),
      driver = response.driver?.let {
        val drv = driverOf(response.agent, response.sessionId)
        if (drv != null) whereOf(drv, response.id, places) else it
      },
      updatedAt = maxOf(response.updatedAt, follow.at),
      places = places,
      lastSeq = maxOf(response.lastSeq, follow.lastSeq)
    )
  }

  /**
   * Record per-source attribution from each active source's running calls.
   */
  private fun noteAttributions() {
    attributions.set(active.values.map { e ->
      Attribution(
        agent = e.source.id,
        tabName = e.source.name,
        at = e.lastAt,
        editPaths = e.running.values.filter {
          it.category == "edit"
        }.mapNotNull { it.path }.toSet(),
        // Whether any command call is running.
        commandsOn = e.running.values.any {
          it.category == "command"
        }
      )
    })
  }

  override fun drivenFrom(agentTab: String, sessionId: String): String? {
    val agent = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
    // Only sessions published for the open folder are found here, unlike recordingOf, which asks
    // the store.
    return published.value
      .firstOrNull { it.agent == agent && it.sessionId == sessionId }
      ?.driver
  }

  override fun recordingOf(agentTab: String, sessionId: String): String? {
    val agent = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
    return store.bySession(agent, sessionId)?.id
  }

}
