/*
 * Resolves the method name at a cursor spot to its declaring method, possibly in another file, and
 * bundles the declaring file, its text, the name leaf, the declaration, the method node and a
 * position. The pair returned by findIdentifier fits resolve's node and isResolved parameters.
 * Every failure in resolve is raised as a RefactorException with code 422.
 */
package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.symbols.SymbolAt

/**
 * The constructor call in resolve passes the getDeclaration result as owner and the unwrapped
 * function node as method.
 */
class ResolvedSymbol(
    val file: ParsedSource,
    val text: BaseText,
    val symbol: SyntaxNode,
    val owner: SyntaxNode,
    val method: SyntaxNode,
    val position: SymbolAt,
) {
    companion object Finder {
        /** The finder, as the cards name it. */
        val finder: Finder get() = this

        fun findIdentifier(source: ParsedSource, spot: CodeSpot, allowAnonymous: Boolean): Pair<SyntaxNode, Boolean>? {
            val grammar = source.grammar
            val direct = source.nodeCovering(spot.start, spot.start)
            // Only a leaf whose type name contains "identifier" is tried directly.
            if (direct.children.isEmpty() && direct.type.contains("identifier")) {
                val parent = grammar.getDeclaration(direct)
                // A leaf that names a function declaration is already the declaration, so it
                // returns true.
                if (parent != null && grammar.isFunction(grammar.unwrapDeclaration(parent)))
                    return direct to true
                // Otherwise it looks at up to four ancestors above the leaf for a call. The leaf
                // counts as a call-site name, returning false, only when the callee ends where the
                // leaf ends, as for the last segment of a.b.foo().
                val literal = source.ancestors(direct).drop(1).take(4).firstOrNull { grammar.isCallExpression(it) }
                if (literal != null) {
                    val attachment = grammar.calleeOf(literal)
                    if (attachment != null && source.endOffset(attachment) == source.endOffset(direct))
                        return direct to false
                }
            }
            // A function found this way has its name node returned with true, but only if the spot
            // lies before the function's body. When there is no body, the spot must lie before the
            // function's end.
            if (!allowAnonymous) return null
            // Fall back to the nearest anonymous ancestor when the spot lies before its body.
            val object_ = source.ancestors(direct).firstOrNull { grammar.isFunction(it) } ?: return null
            val parent = grammar.getNameNode(object_) ?: return null
            val body = grammar.getFunctionBody(object_)
            val start = if (body != null) source.startOffset(body) else source.endOffset(object_)
            if (spot.start >= start) return null
            return parent to true
        }

        suspend fun resolve(
            source: ParsedSource,
            node: SyntaxNode,
            isResolved: Boolean,
            bindings: Map<String, String>,
            scope: FileScope,
            resolver: CallSiteResolver,
        ): ResolvedSymbol {
            val name = source.textOf(node)
            suspend fun finding(): Pair<ParsedSource, SyntaxNode> {
                // Lookup is skipped for a node that is already a declaration.
                if (isResolved) return source to node
                val range = source.lineTable.rangeOf(source.startOffset(node), source.endOffset(node))
                val at = SymbolAt(scope.path, source.path, source.content, range.startLine, range.startColumn, scope.treeRef, bindings)
                val location = scope.engine.findDefinition(at)
                    ?: throw RefactorException(422, "Where `$name` is declared could not be found in this folder.")
                val found = resolver.parse(location.path)
                    ?: throw RefactorException(422, "`$name` is declared in a file refactoring cannot read.")
                // The definition range must cover a single leaf, or the lookup fails.
                val declaration = found.nodeCovering(location.range.start, location.range.end)
                    .takeIf { it.children.isEmpty() }
                    ?: throw RefactorException(422, "Where `$name` is declared could not be read.")
                return found to declaration
            }

            val (where, declared) = finding()
            val symbol = where.grammar
            val name2 = symbol.getDeclaration(declared)
                ?: throw RefactorException(422, "`$name` is not declared as a method here.")
            val enclosing = symbol.unwrapDeclaration(name2)
            // A declaration that does not unwrap to a function is rejected.
            val owner = if (symbol.isFunction(enclosing)) enclosing
            else throw RefactorException(422, "`$name` is not a method.")
            val range2 = where.lineTable.rangeOf(where.startOffset(declared), where.endOffset(declared))
            val text = scope.treeRef.loadText(where.path)
            // The position is rebuilt at the declaration's own line and column in the declaring
            // file, not at the original spot.
            val at = SymbolAt(
                scope.path, where.path, where.content,
                range2.startLine, range2.startColumn, scope.treeRef, bindings
            )
            return ResolvedSymbol(where, text, declared, name2, owner, at)
        }
    }
}
