/*
 * Gathers, for each file holding a usage of the subject, the identifiers declared beside each
 * usage whose names contain a variant of the old name, and turns them into variable renames.
 * Usages are grouped by path, so each file is loaded and parsed once, and one list per file is
 * emitted through the flow, which findRelated collects and flattens. Files that fail to parse or
 * yield nothing emit no list.
 */
package app.refactor

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.related.RelatedRename
import com.altatix.refactor.server.FoundPlace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

/** Finds variable names in the declaration scopes of the found places that should be renamed along with the subject. */
class VariableRenameFinder(
    private val searcher: RenameService,
) : RelatedRenameProvider {
    override fun canRename(job: RenameJob) = job.options.variables

    override suspend fun findRelated(job: RenameJob) = relatedRenames(job).toList().flatten()

    override fun relatedRenames(job: RenameJob): Flow<List<RelatedRename>> = flow {
        searcher.findUsages(job)
            .groupBy(FoundPlace::path)
            .forEach { (path, places) ->
                val text = job.bases.loadText(path)
                val parsed = ParsedFile.create(path, text.text) ?: return@forEach
                // Keyed by start offset so each identifier is renamed once.
                val found = buildMap {
                    for (place in places) {
                        val node = parsed.nodeAt(place.range.start) ?: continue
                        // A place with no sibling declarators is skipped; only the identifier list
                        // is used.
                        val (_, identifiers) = DeclarationNodes.findSiblingDeclarators(node) ?: continue
                        for (identifier in identifiers) {
                            val name = parsed.textOf(identifier)
                            // A null result means the name holds no variant of the old name, so it
                            // is left alone.
                            val newName = NameConverter.replaceNameVariants(name, job.oldName, job.newName)
                                ?: continue
                            val start = parsed.startOffset(identifier)
                            // When several usages share one declaration, the first rename found
                            // for an identifier is kept.
                            putIfAbsent(
                                start,
                                RelatedRename(GroupKind.VARIABLE, path, text.lines.rangeOf(start, start + name.length), name, newName)
                            )
                        }
                    }
                }
                if (found.isNotEmpty()) emit(found.values.toList())
            }
    }
}
