package app.refactor

import com.altatix.refactor.code.UseRole
import com.altatix.refactor.flow.NameUse

object NameUseFinder {
    /**
     * Walks the tree depth-first with an explicit stack, so deep trees need no recursion.
     */
    fun collectUses(root: SyntaxNode, parsed: ParsedFile, language: LanguageSupport): List<NameUse> {
        val out = ArrayList<NameUse>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            val children = node.children()
            // leaves, and shorthand property identifiers, are checked for a use role
            if (children.isEmpty() ||
                node.type() == "shorthand_property_identifier"
            ) {
                // A shorthand_property_identifier is checked even when it has children, and those
                // children are never visited.
                val role: UseRole? = language.getUseRole(node, parsed)
                if (role != null) {
                    out.add(
                        NameUse(
                            parsed.textOf(node),
                            parsed.startOffset(node),
                            parsed.endOffset(node),
                            role,
                            node,
                            // writes anchor at the end of their declaration, other uses at their start
                            if (role.writes) {
                                evaluationOffset(node, parsed)
                            } else {
                                parsed.startOffset(node)
                            },
                        ),
                    )
                }
            } else {
                // Children are pushed in reverse so they pop left to right, keeping uses in source
                // order.
                for (i in children.size - 1 downTo 0) stack.addLast(children[i])
            }
        }
        return out
    }

    // End offset of the nearest enclosing declaration or assignment (up to three ancestors up),
    // or the node's own start offset if there is none.
    private fun evaluationOffset(node: SyntaxNode, parsed: ParsedFile): Int {
        val parent = node.parent()
        // For the name of a named_expression, the anchor is the end of the whole named_expression.
        if (parent?.type() == "named_expression" && node.fieldName() == "name") {
            return parsed.endOffset(parent)
        }
        // Only the parent, grandparent and great-grandparent are examined; a declaration further
        // up falls back to the node's start.
        val declaration = generateSequence(node.parent()) { it.parent() }
            .take(3)
            .lastOrNull { // the outermost matching ancestor wins
                it.type().contains("assign") ||
                    it.type().endsWith("declarator") ||
                    it.type().endsWith("_spec") ||
                    it.type() == "let_declaration" ||
                    it.type() == "short_var_declaration" ||
                    it.type() == "property_declaration" ||
                    it.type() == "local_variable_declaration" ||
                    it.type() == "lexical_declaration"
            }
        return declaration?.let { parsed.endOffset(it) } ?: parsed.startOffset(node)
    }
}
