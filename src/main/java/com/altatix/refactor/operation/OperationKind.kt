package com.altatix.refactor.operation

import com.altatix.refactor.plan.RefactorKind

/** Refactoring operations, each with an id, a display title and the plan kind it
 * produces. Extract Variable and Extract Method both map onto [RefactorKind.EXTRACT]. */
enum class OperationKind(
    val id: String,
    val title: String,
    val plan: RefactorKind,
) {
    EXTRACT_VARIABLE("extract-variable", "Extract Variable", RefactorKind.EXTRACT),
    EXTRACT_FUNCTION("extract-function", "Extract Method", RefactorKind.EXTRACT),
    INLINE("inline", "Inline", RefactorKind.INLINE),

    CHANGE_SIGNATURE("change-signature", "Change Signature", RefactorKind.SIGNATURE),
    SAFE_DELETE("safe-delete", "Safe Delete", RefactorKind.DELETE),
    MOVE("move", "Move", RefactorKind.MOVE);

    companion object {
        /**
         * Returns null for an unknown id. Ids must stay unique, since the first match wins. Two
         * entries share EXTRACT, so a plan kind cannot identify its operation.
         */
        fun fromId(id: String): OperationKind? = entries.find { it.id == id }
    }
}
