package com.altatix.refactor.move

import syntax.SyntaxNode

// -- Import handling -----------------------------------------------------------

/**
 * A qualified import [node]: the [path] it imports and its [pathNode], whether it is a [wildcard], and an [alias] when
 * it carries one.
 */
internal data class QualifiedImport(
    val node: SyntaxNode, val path: String, val pathNode: SyntaxNode,
    val wildcard: Boolean, val alias: String?,
) {
    /** The local name the import binds — the alias, else the last segment of the path; none for a wildcard. */
    val local: String? get() =
        if (wildcard) null else alias ?: path.substringAfterLast('.')
}
