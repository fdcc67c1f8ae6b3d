package com.altatix.refactor.code

import syntax.SyntaxNode

/** One use of an import, and the statement it belongs to. */
public data class ImportUse(val statement: SyntaxNode, val part: SyntaxNode, val only: Boolean)
