package app.refactor

import com.altatix.refactor.rename.RenameJob

/** Keeps a rename's changes within the scope its options chose. */
internal object RenameScopeFilter {
    /** Whether [path] is in [job]'s scope; the [known] paths (such as the definition's file) always are. */
    fun isInKnownSet(path: String, job: RenameJob, known: Set<String>): Boolean =
        ScopedFileCache.isInScope(path, job, known)
}
