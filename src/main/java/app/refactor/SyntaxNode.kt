package app.refactor

/** The syntax node, named in this package without an import. */
typealias SyntaxNode = syntax.SyntaxNode
