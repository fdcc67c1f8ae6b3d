package app.refactor

import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.signature.Signature

/**
 * Rewrites a function's signature (name, parameter list, return type) and
 * renames the body references of renamed parameters.
 *
 * Returns the names of removed parameters that are still read in the body.
 */
internal object SignatureRewriter {

    fun rewriteSignature(
        function: SyntaxNode, nameNode: SyntaxNode, source: ParsedSource, text: BaseText,
        sig: Signature, b: ChangeBuilder, excludeRanges: List<IntRange> = emptyList(),
    ): List<String> {
        val g = source.grammar
        val params = g.getParameters(function, source.parsed)
        // Name edit.
        if (source.textOf(nameNode) != sig.name) {
            b.addEdit(source.path, text, source.startOffset(nameNode), source.endOffset(nameNode), sig.name, ChangeKind.DECLARATION)
        }
        // Parameter list: replace the span with the rendered new list.
        val span = g.getParameterRange(function, source.parsed)
        if (span != null) {
            val listText = buildParameterList(function, params, span, source, sig)
            b.addEdit(source.path, text, span.first, span.last + 1, listText, ChangeKind.DECLARATION)
        }
        // Return type.
        if (sig.returns.isNotEmpty()) {
            val returnType = g.getReturnType(function)
            // The colon is stripped before comparing, so ": Int" and "Int" both match a target of
            // "Int" and produce no edit.
            if (returnType != null && source.textOf(returnType).removePrefix(":").trim() != sig.returns) {
                // Keep whatever form the declaration used: a colon-prefixed annotation stays
                // colon-prefixed.
                val newTypeText = if (source.textOf(returnType).startsWith(":")) ": ${sig.returns}" else sig.returns
                b.addEdit(source.path, text, source.startOffset(returnType), source.endOffset(returnType), newTypeText, ChangeKind.DECLARATION)
            } else if (returnType == null && span != null) {
                // The span covers only the text between the list's delimiters, so span.last + 2
                // lands just past the closing character; a missing return type is inserted there.
                b.insertAt(source.path, text, span.last + 2, g.typeAnnotation(sig.returns), ChangeKind.DECLARATION)
            }
        }
        // Body references: map each renamed parameter's old name to its new one.
        val body = g.getFunctionBody(function) ?: return emptyList()
        val positional = params.map { source.textOf(it.name) }
        // Keep param renames to ACTUAL changes only — a rename to the same name (the common
        // "add/remove a param without renaming" case) must not be treated as a body rename.
        val paramRenames = sig.renamed.filterKeys { it in positional.indices }
            .filter { (origIndex, newName) -> positional[origIndex] != newName }
            .mapKeys { (it, _) -> positional[it] }
        val removedNames = sig.removed(positional.size).map { positional[it] }.toSet()
        val allUses = NameUseFinder.collectUses(body, source.parsed, g)
        // Drop uses that start inside one of the excluded ranges.
        val uses = allUses.filter { use -> excludeRanges.none { use.start in it } }
        for (use in uses) {
            val newName = paramRenames[use.name] ?: continue
            // A shorthand property `{ x }` names a property — renaming `x` -> `y` must expand to
            // `{ x: y }`, not the invalid `{ y }` (which would also stop binding the original key).
            val replacement = if (use.node.type() == "shorthand_property_identifier") {
                "${use.name}: $newName"
            } else newName
            b.addEdit(source.path, text, use.start, use.end, replacement)
        }
        // Removed parameters that are still read — the declaration text is dropped, these are not.
        return uses.filter { it.name in removedNames && it.role.reads }.map { it.name }.distinct()
    }

    /** Render the replacement parameter list, preserving one-per-line layout if it was multiline. */
    private fun buildParameterList(
        function: SyntaxNode, params: List<ParameterNode>, span: IntRange,
        source: ParsedSource, sig: Signature,
    ): String {
        val g = source.grammar
        // Carry over, verbatim, the non-extra children of the list that precede the
        // first parameter and are not parameters themselves.
        val firstParamNode = params.firstOrNull()?.node
        val leading = (g.getParameterList(function)?.namedChildren() ?: emptyList())
            .filter { !it.isExtra() && (firstParamNode == null || source.endOffset(it) <= source.startOffset(firstParamNode)) && params.none { p -> p.node === it } }
            .map { source.textOf(it) }
        val rendered = sig.rows.map { row ->
            val orig = row.original?.let { params.getOrNull(it) }
            // An empty type keeps the original parameter's type; a new row with no original
            // renders without one.
            val type = row.type.ifEmpty { orig?.type }
            // An empty default becomes null, so no default is rendered.
            val default = row.default.ifEmpty { null }
            g.renderParameter(ParameterSpec(row.name, type, default, orig?.label))
        }
        val items = leading + rendered
        val listText = source.content.substring(span.first, span.last + 1)
        val multiline = listText.contains('\n')
        // With no existing parameter there is no line to take an indent from, so the list falls
        // back to a single line.
        return if (multiline && firstParamNode != null) {
            val indent = IndentKit.lineIndent(source.content, source.startOffset(firstParamNode))
            val closeIndent = IndentKit.lineIndent(source.content, span.last + 1)
            "\n" + items.joinToString(",\n") { "$indent$it" } + "\n" + closeIndent
        } else {
            items.joinToString(", ")
        }
    }
}
