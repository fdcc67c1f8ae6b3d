package com.altatix.refactor.code

/** Sets of node kinds of a grammar, grouped by role. */
public data class Kinds(
    val statementLists: Set<String>,
    val scopes: Set<String>,
    val namedFunctions: Set<String>,
    val typeBodies: Set<String>,
    val loops: Set<String>,
    val calls: Set<String>,
    val identifiers: Set<String>,
    val expressions: Set<String>,
    val notExpressions: Set<String>,
    val atomic: Set<String>,
    val declarations: Set<String>,
    val wrappers: Set<String> = emptySet(),
    /** Defaults to [namedFunctions]. */
    val functions: Set<String> = namedFunctions,
)
