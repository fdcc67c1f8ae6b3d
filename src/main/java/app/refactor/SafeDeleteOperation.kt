/*
 * Builds a Safe Delete offer and step for the declaration named at the caret. createOffer and
 * prepareOperation both use findTargets, so each needs the caret on a leaf node that the grammar
 * maps to a declaration. prepareOperation resolves places for that name and drops any that start
 * inside the declaration's own range in the same file. It sorts the rest into import places and
 * plain references, and pairs each reference with its trimmed source line.
 */
package app.refactor

import com.altatix.refactor.delete.ImportPlace
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.SymbolAt

/**
 * Safe Delete for the declaration whose name is under the caret.
 *
 * Collects the places that refer to it outside the declaration itself, splitting them into
 * import places and plain references with the trimmed line each one sits on.
 */
class SafeDeleteOperation : OperationProvider {
    override val kind: OperationKind = OperationKind.SAFE_DELETE

    override fun createOffer(parsed: ParsedSource, spot: CodeSpot): Offer? {
        // Only the name's text goes into the label. A null from findTargets means no offer is
        // made.
        return findTargets(parsed, spot)?.let { (name, _) -> Offer(kind, "Safe delete `${parsed.textOf(name)}`") }
    }

    override suspend fun prepareOperation(parsed: ParsedSource, spot: CodeSpot, source: FileScope): OperationStep {
        // This is the same lookup as createOffer, but a failure throws a 422 error instead of
        // returning null.
        val (name, declaration) = findTargets(parsed, spot)
            ?: throw RefactorException(422, "Put the caret on the name of what to delete: a method, a class, a property or a variable.")

        // The name's offsets are turned into a start line and column for the symbol lookup.
        val at = parsed.lineTable.rangeOf(parsed.startOffset(name), parsed.endOffset(name))
            .let { SymbolAt(source.path, parsed.path, parsed.content, it.startLine, it.startColumn, source.treeRef, spot.buffers) }

        val places = source.engine.resolvePlaces(at, false)
        // The range is half-open, so a place that starts exactly at the declaration's end offset
        // still counts as a usage.
        val declarationRange = parsed.startOffset(declaration) until parsed.endOffset(declaration)

        // Places inside the declaration itself are not usages.
        val usages = places.places
            .filterNot { it.path == parsed.path && it.range.start in declarationRange }

        val calls = CallSiteResolver(source.treeRef)

        val importUsages =
            ArrayList<ImportPlace>()

        val references =
            ArrayList<FoundPlace>()

        for (use in usages) {
            val used = calls.parse(use.path)
            // Only a usage covering a single leaf node is checked for an import. If the parse
            // fails or the node has children, the usage becomes a plain reference.
            val on = used?.nodeCovering(use.range.start, use.range.end)?.takeIf { it.children.isEmpty() }

            val importUse = on?.let { used?.grammar?.findImportUse(it) }
            if (used != null && importUse != null) {
                importUsages.add(ImportPlace(used, source.treeRef.loadText(use.path), importUse))
            } else {
                references.add(use)
            }
        }

        val snippetUsage = references.map { use ->
            val text = source.treeRef.loadText(use.path)
            // The preview is the full text of the reference's start line, with whitespace trimmed
            // from both ends.
            use to text.lines.lineText(use.range.startLine).trim()
        }

        return SafeDeleteStep(
            source = parsed,
            text = source.treeRef.loadText(parsed.path),
            target = name,
            declaration = declaration,
            uses = snippetUsage,
            imports = importUsages,
            certain = places.certain,
            foundBy = places.source,
        )
    }

    fun findTargets(parsed: ParsedSource, spot: CodeSpot): Pair<SyntaxNode, SyntaxNode>? {
        val grammar = parsed.grammar
        // The caret is treated as a zero-width span at spot.start.
        val name = parsed.nodeCovering(spot.start, spot.start)
            .takeIf { it.children.isEmpty() } ?: return null

        val declaration = grammar.getDeclaration(name) ?: return null
        return name to declaration
    }
}
