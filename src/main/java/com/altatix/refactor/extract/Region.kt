package com.altatix.refactor.extract

import syntax.SyntaxNode

/**
 * The region selected for extraction, addressed either as a run of statements inside its
 * enclosing statement list or as a single expression.
 *
 * @property start the start offset of the selected region.
 * @property end the end offset of the selected region.
 * @property statements the statements covering the selection.
 * @property list the enclosing block whose statements hold [statements].
 * @property expression the single expression covering the selection, if any.
 */
internal data class Region(
    val start: Int,
    val end: Int,
    val statements: List<SyntaxNode> = emptyList(),
    val list: SyntaxNode? = null,
    val expression: SyntaxNode? = null,
)
