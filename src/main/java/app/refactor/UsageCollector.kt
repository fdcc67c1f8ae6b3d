/*
 * Turns whole-word hits of the old name into POSSIBLE code changes. Scoped files from the cache
 * are narrowed to code files and then passed to ParallelSearch. Each file it returns is reloaded
 * and scanned for offsets, and every offset becomes one Change under a single shared group.
 */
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

/** Collects POSSIBLE text-search hits of the old name in scoped code files, grouped under one "usages" group. */
internal class UsageCollector(
    private val cache: ScopedFileCache,
) {
    suspend fun collectUsages(job: RenameJob): Contribution {
        // Files whose language is unknown (null) or not code are dropped, so comments-only or data
        // files get no usage changes.
        val sourceFiles = cache.listScopedFiles(job)
            .filter { Language.fromPath(it) { "" }?.code == true }
        val group = ChangeGroup(ChangeGroup.USAGES, GroupKind.USAGES, "Usages of ${job.oldName}")
        val byFile = ParallelSearch.searchFiles(sourceFiles, job.oldName, job.bases)
            .associateWith { file ->
                val text = job.bases.loadText(file)
                // Each hit spans offset to offset plus the name length; for example, "foo" found
                // at 10 yields the range 10 to 13.
                WordSearch.findWholeWordIndices(text.text, job.oldName).map { offset ->
                    Change(
                        range = text.lines.rangeOf(offset, offset + job.oldName.length),
                        old = job.oldName,
                        new = job.newName,
                        kind = ChangeKind.CODE,
                        certainty = Certainty.POSSIBLE,
                        origin = Origin.TextSearch,
                        group = group.id,
                    )
                }
            }
            .filterValues { it.isNotEmpty() }
        // The group is listed only when some file kept a change, so a search with no hits
        // contributes no empty group.
        val groups = if (byFile.isEmpty()) emptyList() else listOf(group)
        return Contribution(changes = byFile, groups = groups)
    }
}
