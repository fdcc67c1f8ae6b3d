package app.refactor

import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.rename.RenameJob
import com.altatix.sourceparser.Language

/**
 * Proposes plain-text replacements of the old name in scoped files that are not
 * recognised as code.
 *
 * Every whole-word hit becomes a [Certainty.POSSIBLE] change in the "In other files"
 * group; files without hits are left out.
 */
class TextRenameContributor(private val cache: ScopedFileCache) : RenameContributor {

    override fun accepts(job: RenameJob) = job.options.text

    /**
     * A null language counts as not code, so files of unknown language are searched too.
     */
    override suspend fun contribute(job: RenameJob): Contribution {
        // Only files whose language is unknown or is not code.
        val fallback = cache.listScopedFiles(job).filter { path ->
            Language.detect(path) { "" }?.code != true
        }
        val byFile = ParallelSearch.searchFiles(fallback, job.oldName, job.bases).associateWith { path ->
            val text = job.bases.loadText(path)
            // Matches inside longer words are not hits; files left with no hits are dropped by
            // filterValues.
            WordSearch.findWholeWordIndices(text.text, job.oldName).map {
                // The range starts at the hit and spans the old name: a hit at 10 for "foo" covers
                // 10 to 13.
                Change(
                    text.lines.rangeOf(it, it + job.oldName.length),
                    job.oldName, job.newName, ChangeKind.TEXT, Certainty.POSSIBLE, Origin.TextSearch, group = textGroup.id,
                )
            }
        }.filterValues { it.isNotEmpty() }
        // The group is listed only when at least one change refers to it.
        return Contribution(changes = byFile, groups = if (byFile.isEmpty()) emptyList() else listOf(textGroup))
    }

    private companion object {
        val textGroup = ChangeGroup("text", GroupKind.TEXT, "In other files")
    }
}
