package app.refactor

import com.altatix.refactor.rename.RenameJob

/** The sources that can make a symbol's own rename. */
internal class RenamerRegistry(private val sources: List<ContributionSource>) {
    /** Whether any source can rename [job]'s symbol. */
    fun canRename(job: RenameJob): Boolean = sources.any { it.accepts(job) }
}
