package app.refactor

import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.FileChange
import com.altatix.refactor.plan.RefactorPlan

/**
 * Applies a reviewed [RefactorPlan] to disk.
 *
 * [excludedChanges] is the set the caller left out in the preview; a left-out
 * edit is not applied. [excludedMoves] names the left-out file moves by
 * their source path and must be a subset of the moves the plan proposes.
 */
class PlanApplier(private val writer: ChangeWriter) {

    suspend fun apply(
        plan: RefactorPlan,
        excludedChanges: Set<String> = emptySet(),
        author: Author = Author.USER,
        note: String? = null,
        excludedMoves: Set<String> = emptySet(),
    ): ChangeSet {
        // Any conflict refuses the whole plan with 409 before ids are checked or anything is
        // written.
        val conflict = plan.conflicts.firstOrNull()
        if (conflict != null) {
            throw RefactorException(
                409,
                conflict.reason,
                "change the name, or the code in the way, and rename again.",
            )
        }

        val knownIds = plan.files.flatMap { file -> file.changes.map { it.id } }.toSet()
        val unknown = excludedChanges - knownIds
        // A single left-out id that this plan does not contain refuses the whole request with 400.
        if (unknown.isNotEmpty()) {
            throw RefactorException(
                400,
                "The preview left out changes this plan does not have.",
                "open the preview again.",
            )
        }

        // A from that names no proposed move is the same refusal as a change
        // id that names no pending change.
        val knownFroms = plan.moves.map { it.from }.toSet()
        // An empty set of left-out moves always passes.
        if (!knownFroms.containsAll(excludedMoves)) {
            throw RefactorException(
                400,
                "The preview left out moves this plan does not have.",
                "open the preview again.",
            )
        }

        // Moves left out in the preview are dropped; the rest map each source path to its target.
        val moves = plan.moves.filter { it.from !in excludedMoves }
        val newPath = moves.associate { it.from to it.to }

        val files = plan.files.mapNotNull { edit ->
            val kept = edit.changes.filterNot { it.id in excludedChanges }
            // A file whose move was kept is written at the move target; otherwise it stays at its
            // own path.
            val target = newPath[edit.path] ?: edit.path
            val content = if (edit.deleted) null else ChangeApplier.apply(edit.base.text, kept)
            // A file that is not created, deleted or moved, and whose kept changes reproduce the
            // on-disk text, is dropped so it is not rewritten. Deleted files carry null content.
            if (!edit.deleted && !edit.created && content == edit.base.onDisk && target == edit.path) {
                null
            } else {
                FileChange(target, edit.base.onDisk, content)
            }
        }
        // With no files and no moves left, refuse with 422 rather than record an empty change set.
        if (files.isEmpty() && moves.isEmpty()) {
            throw RefactorException(
                422,
                "Every change was left out: there is nothing to apply.",
                null,
            )
        }

        return writer.write(plan.title, files, moves, author, note)
    }
}
