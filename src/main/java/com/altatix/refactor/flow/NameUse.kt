package com.altatix.refactor.flow

import com.altatix.refactor.code.UseRole
import syntax.SyntaxNode

/**
 * One flow-relevant use of a name inside a function.
 *
 * It says *what* the name is, *where* it is, how it is *used* (its [role])
 * and when it executes ([at]); [computeRegion] reasons over it generically.
 *
 * @param name the bare identifier.
 * @param start offset where the use sits (its span start).
 * @param end offset just past the use (its span end).
 * @param role how the name is used.
 * @param node the spanned node.
 * @param at the evaluation-order offset; defaults to [start].
 */
data class NameUse(
    val name: String,
    val start: Int,
    val end: Int,
    val role: UseRole,
    val node: SyntaxNode,
    val at: Int = start,
)
