package app.refactor

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename

/**
 * Suggests inheritor renames for the places reported by [RenameService.findImplementations].
 * Each found text that is a plain identifier other than the old name itself is renamed
 * with [NameConverter.replaceNameVariants]; places without a result are skipped and
 * duplicates at the same path and start offset are dropped.
 */
class ServerRelatedRenameProvider(private val server: RenameService) : RelatedRenameProvider {

    override fun canRename(job: RenameJob) = job.options.inheritors

    /**
     * Only the first result is kept for each path and start offset.
     */
    override suspend fun findRelated(job: RenameJob): List<RelatedRename> =
        server.findImplementations(job)
            .mapNotNull { ref ->
                val original = job.bases.loadText(ref.path).text.substring(ref.range.start, ref.range.end)
                // Empty text, or text with any non-identifier character such as a dot, is skipped,
                // as is text equal to the old name.
                val isBareIdentifier = original.isNotEmpty() && original.all(WordSearch::isIdentifierChar)
                if (!isBareIdentifier || original == job.oldName) return@mapNotNull null
                val renamed = NameConverter.replaceNameVariants(original, job.oldName, job.newName) ?: return@mapNotNull null
                RelatedRename(GroupKind.INHERITOR, ref.path, ref.range, original, renamed)
            }
            .distinctBy { it.path to it.at?.start }
}
