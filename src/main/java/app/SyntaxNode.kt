package app

/** The syntax node, as the `app` packages name it. */
typealias SyntaxNode = syntax.SyntaxNode
