package app.replay

import com.altatix.agentreplay.move.ProcessEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Describes the process groups among the descendants of a process that are outside that
 * process's own group, one description per group, using [source].
 */
class ProcessGroupDescriber(private val source: ProcessSource) {
    suspend fun describeOtherProcesses(targetRoot: Long): List<String> {
        val processes = source.listProcesses()
        // A root missing from the listing yields no descriptions.
        val target = processes.firstOrNull { it.pid == targetRoot } ?: return emptyList()

        val byPpid: Map<Long, List<ProcessEntry>> = processes.groupBy { it.ppid }
        val descendants = mutableListOf<ProcessEntry>()
        // Breadth-first walk from the root's children; visited keeps a repeated pid from looping
        // forever.
        var frontier = byPpid[targetRoot].orEmpty().toMutableList()
        val visited = mutableSetOf(targetRoot)
        while (frontier.isNotEmpty()) {
            val next = mutableListOf<ProcessEntry>()
            for (info in frontier) {
                if (!visited.add(info.pid)) continue
                descendants += info
                next += byPpid[info.pid].orEmpty()
            }
            frontier = next
        }

        // Group descendants outside the target's process group by pgid. Each group is described
        // by the lowest-pid child of its leader (the lowest-pid member whose parent is not in
        // the group), or by the leader itself when it has no child in the group.
        return descendants
            .filter { it.pgid != target.pgid }
            .groupBy { it.pgid }
            .toSortedMap()
            .values
            .map { group ->
                val groupPids = group.mapTo(mutableSetOf()) { it.pid }
                val leaders = group.filter { it.ppid !in groupPids }
                // Never empty: the first group member reached in the walk has its parent outside
                // the group.
                val leader = leaders.minBy { it.pid }
                val leaderChildren = group.filter { it.ppid == leader.pid }
                val representative = leaderChildren.minByOrNull { it.pid } ?: leader
                // formatSize may block, so it runs on the IO dispatcher and is interrupted on
                // cancellation; a null result falls back to the pid.
                runInterruptible(Dispatchers.IO) { source.formatSize(representative.pid) }
                    ?: "a process (pid ${representative.pid})"
            }
    }
}
