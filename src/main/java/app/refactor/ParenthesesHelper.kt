/*
 * Decides whether text for child goes in the grammar's parentheses: never when child is atomic or
 * node has no parent.
 */
package app.refactor

/**
 * 式を親の中に置くときに括弧で囲む必要があるかを判定するヘルパ。
 */
internal object ParenthesesHelper {

	private val structuralFields = setOf("condition", "consequence", "alternative", "body")

	fun needsParens(
		node: SyntaxNode,
		child: SyntaxNode,
		source: ParsedSource,
	): Boolean {
		val grammar = source.grammar
		if (grammar.isAtomic(child)) return false
		val parent = node.parent() ?: return false
		// Parentheses are needed only under an expression parent that is not parenthesized,
		// outside the structural fields.
		return grammar.isExpression(parent) &&
			parent.kind() != "parenthesized_expression" &&
			node.fieldName() !in structuralFields
	}

	fun wrapIfNeeded(
		text: String,
		node: SyntaxNode,
		child: SyntaxNode,
		source: ParsedSource,
	): String = if (needsParens(node = node, child = child, source = source)) {
		source.grammar.parenthesize(text)
	} else {
		text
	}
}
