/*
 * Turns refactor plans, prepared renames and applied change sets into flat response objects by
 * copying fields and replacing kinds, certainties and origins with their ids or labels. Plan
 * mapping first indexes moves by source path so each file can report its new path. Each change
 * also gets a one-line before and after preview, built from the file's base lines. The object
 * holds no state, so its functions can be called in any order.
 */
package app.refactor

import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.PlanChangeResponse
import com.altatix.client.response.PlanFileResponse
import com.altatix.client.response.PlanGroupResponse
import com.altatix.client.response.PlanMoveResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.TextRangeResponse
import com.altatix.codewriter.ChangeSet
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.FileEdit
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.rename.PreparedName
import kotlin.math.min

/**
 * Maps refactor plans, prepared renames and change sets onto their
 * response types.
 */
object ResponseMapper {

    /** Maps a [PreparedName] to its wire response. */
    fun toPreparedRename(prepared: PreparedName): PreparedRenameResponse =
        PreparedRenameResponse(
            name = prepared.name,
            range = prepared.range.toDto(),
            occurrences = prepared.occurrences.map { it.toDto() },
            server = prepared.server,
            kind = prepared.description.kind.id,
            qualifiedName = prepared.description.qualifiedName,
            symbolKind = prepared.description.kind.type,
            dynamic = prepared.dynamic,
        )

    /** Maps a [RefactorPlan] to its wire response. */
    fun toPlanResponse(plan: RefactorPlan): RefactorPlanResponse {
        // Keyed by source path, so a file whose path is a move source reports the target as new
        // and every other file gets null; if two moves share a source, associate keeps the last.
        val moveTargets = plan.moves.associate { it.from to it.to }
        return RefactorPlanResponse(
            kind = plan.kind.id,
            title = plan.title,
            id = plan.id,
            files = plan.files.map { edit ->
                PlanFileResponse(
                    path = edit.path,
                    new = moveTargets[edit.path],
                    created = edit.created,
                    deleted = edit.deleted,
                    unsaved = edit.base.unsaved && !edit.created,
                    changes = edit.changes.map { planChange(edit, it) },
                )
            },
            moves = plan.moves.map { PlanMoveResponse(from = it.from, to = it.to, group = plan.moveGroups[it.from]) },
            conflicts = plan.conflicts.map { it.reason },
            sources = plan.sources,
            changeCount = plan.changeCount,
            possibleCount = plan.possibleCount,
            direct = plan.direct,
            groups = plan.groups.map {
                // related comes from the group's kind, so groups of the same kind report the same
                // value.
                PlanGroupResponse(id = it.id, kind = it.kind.id, label = it.label, related = it.kind.related)
            },
            notes = plan.notes,
        )
    }

    /** Maps an applied [ChangeSet] to its wire response. */
    fun toChangeSetResponse(changeSet: ChangeSet, summary: String): ChangeSetResponse =
        ChangeSetResponse(
            id = changeSet.id,
            title = changeSet.title,
            summary = summary,
            author = changeSet.author,
            moves = changeSet.moves.map { PlanMoveResponse(from = it.from, to = it.to) },
            edits = changeSet.edits,
            files = changeSet.files,
            undone = changeSet.undone,
        )

    /** One planned edit: the name in its context, before and after. */
    private fun planChange(edit: FileEdit, change: Change): PlanChangeResponse {
        // The preview is built only from the base text, never from the file after other changes
        // are applied.
        val lines = edit.base.lines
        val range = change.range
        // This is only the start line of the range, so a change spanning lines previews only its
        // first line; a base with no lines gives an empty preview.
        val original = if (lines.lineCount == 0) "" else lines.lineText(range.startLine)
        // Example: original "val foo = 1" with a range at columns 4 to 7 on one line and new "bar"
        // gives tail " = 1" and propagate "val bar = 1".
        val tail = if (range.endLine == range.startLine) {
            original.substring(min(range.endColumn, original.length))
        } else {
            ""
        }
        // The min calls clamp columns past the line's end so substring cannot throw, and only the
        // first line of new is spliced in.
        val propagate = original.substring(0, min(range.startColumn, original.length)) +
                change.new.substringBefore('\n') +
                tail

        return PlanChangeResponse(
            id = change.id,
            range = change.range.toDto(),
            old = change.old,
            new = change.new,
            kind = change.kind.id,
            certainty = change.certainty.id,
            origin = change.origin.label,
            original = original,
            propagate = propagate,
            group = change.group,
        )
    }

    /**
     * The constructor takes its values by position, in start line, start column, end line, end
     * column order.
     */
    private fun TextRange.toDto(): TextRangeResponse =
        TextRangeResponse(startLine, startColumn, endLine, endColumn)
}
