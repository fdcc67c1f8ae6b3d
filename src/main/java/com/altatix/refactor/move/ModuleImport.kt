package com.altatix.refactor.move

import syntax.SyntaxNode

/** One import statement of a module — [from] the module it imports, with the [names] it imports. */
data class ModuleImport(
    val statement: SyntaxNode, val source: SyntaxNode, val from: String,
    val names: List<Pair<SyntaxNode, String>>, val other: Boolean,
)
