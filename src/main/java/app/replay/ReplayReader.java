/*
 * Declares loading a list of replay reads from a path string.
 */
package app.replay;

import com.altatix.agentreplay.reader.ReplayRead;

public interface ReplayReader {
    java.util.List<ReplayRead> loadReplays(String path);
}
