package com.altatix.git

import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk

/** Read access to the git repository holding a folder, over JGit. */
class GitRepository private constructor(private val repository: Repository) : AutoCloseable {
    /** The folder the repository's files are checked out in. */
    val workTree: Path get() = repository.workTree.toPath()

    /** The commit id that HEAD points at, or null before the first commit. */
    fun head(): String? = repository.resolve(Constants.HEAD)?.name

    /** The text of [path] (relative to the work tree, `/`-separated) at [revision], or null when absent. */
    fun text(revision: String, path: String): String? {
        val commitId = repository.resolve(revision) ?: return null
        RevWalk(repository).use { walk ->
            val tree = walk.parseCommit(commitId).tree
            val treeWalk = TreeWalk.forPath(repository, path, tree) ?: return null
            treeWalk.use { return String(repository.open(it.getObjectId(0)).bytes, Charsets.UTF_8) }
        }
    }

    /** The same as [text]. */
    fun read(revision: String, path: String): String? = text(revision, path)

    override fun close() = repository.close()

    companion object {
        /** The repository whose work tree holds [folder], or null when there is none. */
        fun find(folder: Path): GitRepository? {
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(folder.toFile())
            if (builder.gitDir == null) return null
            return GitRepository(builder.build())
        }

        /** The same as [find]. */
        fun open(folder: Path): GitRepository? = find(folder)
    }
}
