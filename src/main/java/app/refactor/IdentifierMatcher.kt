package app.refactor

/**
 * Collects the declarations that are referenced only from within a given node.
 */
object IdentifierMatcher {

    /**
     * Finds the declarations whose every use lies inside [target] or inside another
     * declaration already found.
     *
     * @param source The parsed source to search
     * @param target The node whose uses are followed
     * @return The found declarations sorted by start offset, without [target] itself
     */
    fun findUsedOnlyWithin(source: ParsedSource, target: SyntaxNode): List<SyntaxNode> {
        val rules = source.grammar
        val names = mutableListOf<Pair<SyntaxNode, String>>()
        // An explicit stack avoids recursion depth limits on deep trees.
        val stack = ArrayDeque<SyntaxNode>(listOf(source.parsed.root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            val field = rules.getNameNode(node)
            // Only a declaration's outermost wrapper qualifies, and never one that contains or
            // lies inside target.
            if (field == null || rules.getDeclaration(field) !== node || node === target ||
                contains(node, target, source) || contains(target, node, source) ||
                !rules.isPrivate(node, source.parsed)
            ) {
                // Target, scope nodes and accepted declarations are not descended into, so nothing
                // nested in them is collected.
                if (node !== target && !rules.isScope(node)) for (child in node.children) stack.addLast(child)
                continue
            }
            names += node to source.textOf(field)
        }
        val deleted = mutableListOf(target)
        var changed = true
        // Repeats until a pass adds nothing: if A is used only inside B and B only inside target,
        // a pass that checks A before B needs another pass.
        while (changed) {
            changed = false
            for ((node, name) in names) {
                if (node in deleted) continue
                val parent = rules.getNameNode(node)
                val parentStart = parent?.let { source.startOffset(it) }
                // Skips the declaration's own name and any hit not on a leaf identifier, such as
                // text in strings.
                val found = WordSearch.findWholeWordIndices(source.content, name).filter { index ->
                    index != parentStart && source.nodeCovering(index, index + name.length).let { hit ->
                        hit.children.isEmpty() && "identifier" in hit.type
                    }
                }
                // A declaration with no uses at all is never collected.
                if (found.isNotEmpty() && found.all { index ->
                        deleted.any { dead -> index >= source.startOffset(dead) && index < source.endOffset(dead) }
                    }) {
                    deleted += node; changed = true
                }
            }
        }
        return deleted.drop(1).sortedWith(Comparator { left, right ->
            source.startOffset(left).compareTo(source.startOffset(right))
        })
    }

    /**
     * True when inner's range lies within outer's.
     */
    private fun contains(inner: SyntaxNode, outer: SyntaxNode, source: ParsedSource): Boolean =
        source.startOffset(inner) >= source.startOffset(outer) && source.endOffset(inner) <= source.endOffset(outer)
}
