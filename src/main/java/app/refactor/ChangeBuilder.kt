/*
 * Collects text edits, new files and deleted files, keyed by a string, under one origin and change
 * group, and turns them into a single Contribution. Calls buffer pieces per key in the order they
 * are made, and the first BaseText given for a key is the one that is kept. toContribution sorts
 * each key's pieces and folds empty insertions into the next piece at the same offset. It then
 * maps each piece to a Change with its line range and the replaced base text.
 */
package app.refactor

import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

internal class ChangeBuilder(
    private val origin: Origin,
    private val group: ChangeGroup,
) {
    /**
     * One pending edit: the base-text char span from startOffset up to endOffset is replaced by
     * text, and an equal start and end means a pure insertion.
     */
    private class Piece(
        val startOffset: Int,
        val endOffset: Int,
        val text: String,
        val kind: ChangeKind,
        val certainty: Certainty,
    )

    /**
     * A later call with another BaseText for the same key is ignored by putIfAbsent, so offsets
     * for a key must refer to the first text given.
     */
    private val texts = LinkedHashMap<String, BaseText>()
    /**
     * An empty list marks a key that has no edits but must still be visited, as deleteFile leaves
     * it.
     */
    private val pending = LinkedHashMap<String, MutableList<Piece>>()
    private val created = LinkedHashSet<String>()
    private val deleted = LinkedHashSet<String>()

    fun addEdit(
        key: String,
        text: BaseText,
        startOffset: Int,
        endOffset: Int,
        replacement: String,
        kind: ChangeKind = ChangeKind.CODE,
        certainty: Certainty = Certainty.CERTAIN,
    ): ChangeBuilder {
        texts.putIfAbsent(key, text)
        pending.getOrPut(key) { mutableListOf() }
            .add(Piece(startOffset, endOffset, replacement, kind, certainty))
        return this
    }

    fun insertAt(
        key: String,
        text: BaseText,
        offset: Int,
        replacement: String,
        kind: ChangeKind = ChangeKind.CODE,
    ): ChangeBuilder = addEdit(key, text, offset, offset, replacement, kind)

    /** Declares a new file; [replacement] is its whole text. */
    fun createFile(
        key: String,
        replacement: String,
    ): ChangeBuilder {
        created.add(key)
        // A new file is one zero-length insertion at offset 0 of BaseText.NEW, carrying the whole
        // content.
        return addEdit(key, BaseText.NEW, 0, 0, replacement, ChangeKind.DECLARATION)
    }

    /** Records [key] as a file to delete, without adding edits to it. */
    fun deleteFile(
        key: String,
        text: BaseText,
    ): ChangeBuilder {
        texts.putIfAbsent(key, text)
        deleted.add(key)
        // The key gets an empty piece list, so toContribution visits it, but filterValues drops it
        // from the changes while it stays in deleted.
        pending.getOrPut(key) { mutableListOf() }
        return this
    }

    fun toContribution(): Contribution {
        val changes = LinkedHashMap<String, List<Change>>()
        for ((key, pieces) in pending) {
            val baseText = texts.getValue(key)
            // Pieces are ordered by start, then by length, so an insertion at 5 sorts before a
            // replacement of 5..8, and equal pieces keep the order they were added in.
            val sorted =
                pieces.sortedWith(
                    compareBy<Piece>({ it.startOffset }, { it.endOffset - it.startOffset }),
                )
            // An empty insertion is folded into the next piece starting at the
            // same offset, joining their texts.
            val merged = ArrayList<Piece>(sorted.size)
            for (piece in sorted) {
                val last = merged.lastOrNull()
                // Given insertion "x" at 5 and then a replacement of 5..8 by "y", the result is
                // one piece 5..8 with text "xy" and the second piece's kind and certainty. Several
                // insertions at one offset keep chaining, because the merged piece stays
                // zero-length.
                if (last != null && last.startOffset == piece.startOffset &&
                    last.endOffset == last.startOffset
                ) {
                    merged[merged.size - 1] = Piece(
                        piece.startOffset, piece.endOffset,
                        last.text + piece.text, piece.kind, piece.certainty,
                    )
                    continue
                }
                merged.add(piece)
            }
            // The old text is taken straight from the base text with the same char offsets, so the
            // offsets must lie within it.
            val changeList = merged.map { piece ->
                Change(
                    range = baseText.lines.rangeOf(piece.startOffset, piece.endOffset),
                    old = baseText.text.substring(piece.startOffset, piece.endOffset),
                    new = piece.text,
                    kind = piece.kind,
                    certainty = piece.certainty,
                    origin = origin,
                    group = group.id,
                )
            }
            changes[key] = changeList
        }
        return Contribution(
            changes = changes.filterValues { it.isNotEmpty() },
            created = created,
            deleted = deleted,
            groups = listOf(group),
        )
    }

    /**
     * A created file counts as non-empty because createFile() always adds a piece.
     */
    fun isEmpty(): Boolean = pending.values.all { it.isEmpty() } && deleted.isEmpty()
}
