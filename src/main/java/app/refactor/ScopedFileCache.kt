package app.refactor

import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameScope
import java.nio.file.Files
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Lists the files under the rename target, cached for the last job. */
class ScopedFileCache(
    private val fileLister: FileSymbolLoader,
    private val pathResolver: RenameRefactor,
) {
    private var lastResult: Pair<RenameJob, List<String>>? = null
    private val lock = Mutex()

    suspend fun listScopedFiles(job: RenameJob): List<String> =
        listFilesUnderTarget(job).filter { isInScope(it, job, emptySet()) }

    suspend fun listFilesUnderTarget(job: RenameJob): List<String> = lock.withLock {
        // Only the last job is cached, matched by identity, so an equal but separate job reloads
        // the list.
        lastResult?.takeIf { it.first === job }?.second?.let { return it }
        // A server that reads the file where it is maps it to the file itself: only a mapped folder
        // limits the list.
        val targetPath = pathResolver.findRelativeTarget(job.root, job.target.path)
            .takeIf { Files.isDirectory(job.root.resolve(it)) }.orEmpty()
        val all = fileLister.listFiles(job.root)
        // An empty target path keeps every file; the trailing slash stops "src/a" matching
        // "src/ab/x.kt".
        val filtered = all.filter { targetPath.isEmpty() || it.startsWith("$targetPath/") }
        lastResult = job to filtered
        filtered
    }

    companion object {
        fun isInScope(path: String, job: RenameJob, extraPaths: Set<String>): Boolean = when {
            // The target and extra paths are in scope under any scope option, which is how FILE
            // still yields the target.
            path == job.target.path || extraPaths.contains(path) -> true
            else -> when (job.options.scope) {
                RenameScope.PROJECT -> true
                RenameScope.PRODUCTION -> !TestPaths.isTestPath(path)
                RenameScope.TESTS -> TestPaths.isTestPath(path)
                RenameScope.OPEN_FILES -> job.options.openFiles.contains(path)
                RenameScope.FILE -> false // Only the target file itself, accepted above.
            }
        }
    }
}
