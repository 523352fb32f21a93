package app.replay

import com.altatix.git.GitRepository
import java.nio.file.Path

/** What the agent sources share from the app that hosts them. */
class AgentContext(
    /** Opens the git repository holding a folder, or gives null when there is none. */
    val repository: (Path) -> GitRepository? = GitRepository::find,
)
