package com.altatix.refactor.extract

import app.refactor.ParsedSource
import syntax.SyntaxNode

/**
 * An anchor in the enclosing statement list of a region.
 *
 * @property list the enclosing block whose statements hold the region.
 * @property statement the statement that encloses the region.
 */
internal data class Anchor(
    val list: SyntaxNode,
    val statement: SyntaxNode,
) {
    public companion object {
        /**
         * Locate the enclosing block whose statement list holds the region. The block is reached by
         * climbing from the earliest of [nodes] to the nearest strict ancestor the grammar accepts as
         * an anchor candidate and that spans every region node. Climbing stops with null at a
         * barrier node.
         *
         * @param nodes the region statements; null is returned when empty.
         * @param source the parsed source that owns the nodes.
         */
        public fun findAnchor(
            nodes: List<SyntaxNode>,
            source: ParsedSource,
        ): Anchor? {
            // Returning null here on an empty list also guards maxOf on the next line, which would
            // throw.
            val first = nodes.minByOrNull(source::startOffset) ?: return null
            val maxEnd = nodes.maxOf(source::endOffset)
            var previous = first
            for (ancestor in source.ancestors(first).drop(1)) {
                if (source.grammar.isStatementList(ancestor) &&
                    source.startOffset(ancestor) <= source.startOffset(first) &&
                    maxEnd <= source.endOffset(ancestor)
                ) {
                    // previous is the child of the anchor on the path up from first, so it is the
                    // list's statement that holds the region.
                    return Anchor(ancestor, previous)
                }
                // A barrier that also passes the candidate test above is still accepted as the
                // anchor.
                if (source.grammar.isScope(ancestor)) return null
                previous = ancestor
            }
            return null
        }
    }
}
