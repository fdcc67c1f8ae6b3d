package com.altatix.refactor.plan

import com.altatix.codewriter.FileMove

/**
 * Everything one run proposes: the file edits, the moves, and the [conflicts] found while planning,
 * with the changes also folded into [groups] for the preview.
 */
data class RefactorPlan(
    val id: String,
    val title: String,
    val kind: RefactorKind,
    val folder: String,
    val files: List<FileEdit>,
    val moves: List<FileMove>,
    val conflicts: List<Conflict>,
    /** Paths the plan was built from. */
    val sources: List<String>,
    val createdAt: Long,
    /** Changes folded into groups, with [changeCount] as the raw total. */
    val groups: List<ChangeGroup> = emptyList(),
    val moveGroups: Map<String, String> = emptyMap(),
    /** Plan-level notes. */
    val notes: List<String> = emptyList(),
) {
    /**
     * Counted from the file edits, not from groups, and recomputed on every read; files with no
     * changes add nothing, so edits holding 3 and 0 changes give 3.
     */
    val changeCount: Int
        get() = files.sumOf { it.changes.size }

    /** Number of changes whose certainty is only [Certainty.POSSIBLE]. */
    val possibleCount: Int
        get() = files.sumOf { file -> file.changes.count { it.certainty == Certainty.POSSIBLE } }

    /**
     * True when the plan is not a replace, has no conflicts and no possible changes, holds at most
     * [PREVIEW_ABOVE] changes, and none of its groups is of a related kind.
     */
    val direct: Boolean
        get() = kind != RefactorKind.REPLACE &&
            conflicts.isEmpty() &&
            possibleCount == 0 &&
            changeCount <= PREVIEW_ABOVE &&
            groups.all { !it.kind.related }

    /**
     * The limit is inclusive: a plan with exactly 200 changes can still be direct, while 201
     * always needs a preview.
     */
    companion object {
        /** Above this many changes a plan is never [direct]. */
        const val PREVIEW_ABOVE = 200
    }
}
