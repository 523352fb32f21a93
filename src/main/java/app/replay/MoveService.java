package app.replay;

import com.altatix.agentreplay.move.LaunchFlags;
import com.altatix.agentreplay.move.MoveOutcome;
import com.altatix.agentreplay.move.MovePreview;
import com.altatix.agentreplay.move.ProcessIdentity;

import kotlin.jvm.functions.Function2;

/**
 * All methods suspend; each returns its result or the coroutine suspension marker.
 */
public interface MoveService {
    Object previewMove(String path, kotlin.coroutines.Continuation<? super MovePreview> continuation);

    /**
     * onFlags takes the launch flags and a Boolean, returning a Boolean.
     */
    Object moveAndLaunch(String targetDir, boolean copyOnly, ProcessIdentity targetIdentity,
                         Function2<? super LaunchFlags, ? super Boolean, Boolean> onFlags,
                         kotlin.coroutines.Continuation<? super MoveOutcome> continuation);

    Object moveFile(String sourcePath, String targetDir,
                    boolean deleteAfterTransfer,
                    kotlin.coroutines.Continuation<? super Boolean> continuation);
}
