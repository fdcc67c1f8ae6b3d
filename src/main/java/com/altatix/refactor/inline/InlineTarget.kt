package com.altatix.refactor.inline

import app.refactor.NameUseFinder
import app.refactor.ParsedSource
import app.SyntaxNode
import com.altatix.refactor.code.UseRole
import com.altatix.refactor.operation.CodeSpot

/** Resolved inline target: a local variable or a function. */
sealed interface InlineTarget {
    data class Local(val declaration: SyntaxNode, val asked: SyntaxNode, val scope: SyntaxNode) : InlineTarget
    data class Function(val name: SyntaxNode, val declared: Boolean) : InlineTarget

    companion object TargetResolver {
        /**
         * Returns null when the cursor is not on a leaf identifier or no target matches.
         */
        fun resolve(source: ParsedSource, spot: CodeSpot): InlineTarget? {
            val grammar = source.grammar

            // Only a leaf identifier at the cursor can be inlined.
            val id = source.nodeCovering(spot.start, spot.start)
            if (!id.children.isEmpty() || !id.kind.contains("identifier"))
                return null

            val parent = grammar.getDeclaration(id)
            // Checked before the call-host search, so this path always yields declared = true.
            if (parent != null && grammar.isFunction(grammar.unwrapDeclaration(parent)))
                return InlineTarget.Function(id, true)

            // Look at most three ancestors up (skipping the node itself) for a call host.
            val callHost = source.ancestors(id).drop(1).take(3).firstOrNull { grammar.isCallExpression(it) }
            if (callHost != null) {
                val scope = grammar.calleeOf(callHost)
                // The identifier must start inside the scope and end exactly at its end.
                if (scope != null &&
                    source.startOffset(scope) <= source.startOffset(id) &&
                    source.endOffset(id) == source.endOffset(scope)
                ) return InlineTarget.Function(id, false)
            }

            if (grammar.getUseRole(id, source.parsed) == null) return null
            // Searches from the identifier itself upward, so the nearest matching ancestor bounds
            // the lookup.
            val exprScope = source.ancestors(id).firstOrNull { grammar.isScope(it) } ?: return null
            val name = source.textOf(id)
            // The declaration with an initializer that the identifier refers to.
            val declare = NameUseFinder.collectUses(exprScope, source.parsed, grammar)
                .filter { it.name == name }
                .firstOrNull { it.role == UseRole.DECLARE && grammar.getInitializer(it.node, source.parsed) != null }
                ?: return null
            return InlineTarget.Local(declare.node, id, exprScope)
        }
    }
}
