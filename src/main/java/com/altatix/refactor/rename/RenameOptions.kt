/*
 * Immutable rename settings: by default every flag is off, the scope is the whole project, both
 * sets are empty and known is null rather than an empty list.
 */
package com.altatix.refactor.rename

import com.altatix.refactor.rename.related.KnownRelated

/**
 * Scope, options and selections for one rename.
 */
data class RenameOptions(
    val comments: Boolean = false,
    val text: Boolean = false,
    val variables: Boolean = false,
    val inheritors: Boolean = false,
    val tests: Boolean = false,
    val dynamic: Boolean = false,
    val scope: RenameScope = RenameScope.PROJECT,
    val openFiles: Set<String> = emptySet(),
    val skipped: Set<String> = emptySet(),
    val known: List<KnownRelated>? = null,
) {
    companion object {
        /**
         * One shared all-defaults value, which immutability lets every caller reuse.
         */
        val NONE = RenameOptions()
    }
}
