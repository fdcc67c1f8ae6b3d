package app.refactor

/** The syntax node under the names this package gives it. */
typealias SyntaxNode = syntax.SyntaxNode
typealias TreeNode = syntax.SyntaxNode
typealias AstNode = syntax.SyntaxNode
typealias Node = syntax.SyntaxNode
typealias Nd = syntax.SyntaxNode
