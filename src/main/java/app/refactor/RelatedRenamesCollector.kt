/*
 * Accumulates related-rename suggestions by key and re-emits the whole accumulated list whenever a
 * batch adds something new. The upstream's closing empty list triggers one last emission, marked
 * complete.
 */
package app.refactor

import com.altatix.client.response.RelatedRenameResponse
import com.altatix.client.response.RelatedRenamesResponse
import com.altatix.refactor.rename.related.RelatedRename
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the suggested related renames into [RelatedRenamesResponse]s, each holding every suggestion
 * so far, each once; the empty list that closes the suggestions gives the complete response. The
 * suggestions already carry their places, so the texts they were found in ([cache]) are not read again.
 */
internal class RelatedRenamesCollector(
    private val collector: FlowCollector<RelatedRenamesResponse>,
    cache: AsyncTextCache,
) : FlowCollector<List<RelatedRename>> {
    /**
     * Keyed by RelatedRename.key, and its insertion order keeps each response list in the order
     * suggestions first arrived.
     */
    private val found = LinkedHashMap<String, RelatedRenameResponse>()

    override suspend fun emit(value: List<RelatedRename>) {
        // The complete response is emitted even when nothing was found, and then it holds an empty
        // list.
        if (value.isEmpty()) {
            collector.emit(RelatedRenamesResponse(found.values.toList(), complete = true))
            return
        }
        // putIfAbsent returns null only for a new key, so added counts new suggestions; a
        // duplicate keeps the first response, although toResponse still runs for it.
        val added = value.count { rename -> found.putIfAbsent(rename.key, toResponse(rename)) == null }
        if (added > 0) collector.emit(RelatedRenamesResponse(found.values.toList(), complete = false))
    }

    /**
     * line and character are null when the rename has no range.
     */
    private fun toResponse(rename: RelatedRename) = RelatedRenameResponse(
        kind = rename.kind.id,
        path = rename.path,
        line = rename.at?.startLine,
        character = rename.at?.startColumn,
        from = rename.from,
        to = rename.to,
        moveTo = rename.moveTo,
        key = rename.key,
    )
}
