package com.altatix.refactor.code

import syntax.SyntaxNode

/** An argument node with its value, optional label and whether it is written trailing. */
public data class ArgumentNode(
    val node: SyntaxNode,
    val value: SyntaxNode,
    val label: String?,
    val trailing: Boolean = false,
)
