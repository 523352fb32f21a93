/*
 * Declares an asynchronous process listing and per-pid size text formatting.
 */
package app.replay;

import com.altatix.agentreplay.move.ProcessEntry;

public interface ProcessSource {
    Object listProcesses(kotlin.coroutines.Continuation<? super java.util.List<ProcessEntry>> continuation);

    String formatSize(long pid);
}
