/*
 * Declares asynchronous session operations: previewing a move, moving and launching behind a
 * confirmation callback, and moving a file by tty path.
 */
package app.replay;

import com.altatix.agentreplay.move.LaunchFlags;
import com.altatix.agentreplay.move.MoveOutcome;
import com.altatix.agentreplay.move.MovePreview;
import com.altatix.agentreplay.move.ProcessIdentity;

import kotlin.jvm.functions.Function2;

public interface MoveService {
    /**
     * Each method here takes a Kotlin Continuation and returns Object, which is the Kotlin
     * suspend-function calling shape.
     */
    Object previewMove(String sessionId, kotlin.coroutines.Continuation<? super MovePreview> continuation);

    /**
     * confirm takes the launch flags and a Boolean, returning a Boolean.
     */
    Object moveAndLaunch(String sessionId, boolean force, ProcessIdentity identity,
                         Function2<? super LaunchFlags, ? super Boolean, Boolean> confirm,
                         kotlin.coroutines.Continuation<? super MoveOutcome> continuation);

    /**
     * The Boolean result comes back through the continuation.
     */
    Object moveFile(String ttyPath, String sessionId,
                    boolean append,
                    kotlin.coroutines.Continuation<? super Boolean> continuation);
}
