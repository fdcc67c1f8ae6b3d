/*
 * Forwards batches of related renames into a producer channel, dropping any rename that a finder
 * sharing the same seen set already forwarded.
 */
package app.refactor

import com.altatix.refactor.rename.related.RelatedRename
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes one finder's related renames on to [scope], each place and name once across all finders
 * ([seen] is shared). For an unchanged name ([isNoChange]) the renames were found with a stand-in
 * name, so they keep their own names and no file moves.
 */
internal class RelatedRenameSink(
    private val scope: ProducerScope<List<RelatedRename>>,
    private val isNoChange: Boolean,
    private val seen: MutableSet<String>,
) : FlowCollector<List<RelatedRename>> {
    override suspend fun emit(value: List<RelatedRename>) {
        // The key joins path, start and old name, such as "a.py:12:foo", and a rename with no
        // range keys as "a.py:null:foo"; keys are recorded before the no-change rewrite.
        val fresh = value
            .filter { seen.add("${it.path}:${it.at?.start}:${it.from}") }
            .map { if (isNoChange) it.copy(to = it.from, moveTo = null) else it }
        // Empty batches are never sent, since an empty list closes the stream further on.
        if (fresh.isNotEmpty()) scope.send(fresh)
    }
}
