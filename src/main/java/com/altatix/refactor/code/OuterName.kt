package com.altatix.refactor.code

import syntax.SyntaxNode

/** A name with the keyword and statement that declare it. */
public data class OuterName(val name: String, val keyword: String, val statement: SyntaxNode)
