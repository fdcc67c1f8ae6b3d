/*
 * findRegion turns the selection into a Region. createOffer uses it for the card's label, and
 * prepareOperation calls it again, so both agree on the same region. Preparation finds the
 * enclosing function and whether it is a method, then rejects a `break` or `continue` that leaves
 * the region. Next it collects name uses over the function, computes what flows into and out of
 * the region with the loop around it, and resolves the types of the inputs and the output. All of
 * this is packed into an ExtractMethodOperation, which does the writing.
 */
package app.refactor

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.UseRole
import com.altatix.refactor.extract.ExtractedInput
import com.altatix.refactor.extract.Region
import com.altatix.refactor.flow.RegionFlow
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

/**
 * The Extract Method card: offered at a selection of whole statements of one statement list, or
 * of one expression, and prepared into an [ExtractMethodOperation].
 */
internal class ExtractMethodProvider : OperationProvider {
    override val kind = OperationKind.EXTRACT_FUNCTION

    /**
     * The label is "Extract `...` as a method" for an expression, with its summarized text, or for
     * example "Extract 3 statements as a method" for statements.
     */
    override fun createOffer(source: ParsedSource, spot: CodeSpot): Offer? {
        val region = findRegion(source, spot) ?: return null
        val what = region.expression?.let { "`${ExtractionAnalyzer.summarizeText(source.textOf(it))}`" }
            ?: "${region.statements.size} ${if (region.statements.size == 1) "statement" else "statements"}"
        return Offer(kind, "Extract $what as a method")
    }

    /**
     * A selection that findRegion rejects fails with status 422.
     */
    override suspend fun prepareOperation(source: ParsedSource, spot: CodeSpot, scope: FileScope): OperationStep {
        val region = findRegion(source, spot) ?: throw RefactorException(
            422, "Select whole statements of one block, or one expression, to extract into a method.",
        )
        val grammar = source.grammar
        val nodes = region.expression?.let { listOf(it) } ?: region.statements
        // The function around the region: the new one is declared after it, beside it in its class.
        val function = source.ancestors(nodes.first()).drop(1).firstOrNull { grammar.isFunction(it) }
        // The anchor is the function's declaration, found through its name, or else the function
        // itself. The region is treated as a method only when that anchor sits directly in a type
        // body.
        val declaration = function?.let { grammar.getNameNode(it) }?.let { grammar.getDeclaration(it) } ?: function
        val isMethod = declaration?.parent?.let { grammar.isTypeBody(it) } == true
        // With no enclosing function, the region counts as neither a method nor static.
        val isStatic = function?.let { grammar.isStatic(it, source.parsed) } == true

        val escapes = collectEscapes(nodes, source)
        if (Escape.BREAK in escapes || Escape.CONTINUE in escapes) {
            throw RefactorException(
                422,
                "The selection leaves a loop around it with `break` or `continue`; a method cannot do that for it.",
                "select the whole loop.",
            )
        }

        // Uses are collected over the whole enclosing function, or the whole file when there is
        // none, so the flow sees uses both before and after the region.
        val uses = NameUseFinder.collectUses(function ?: source.parsed.root, source.parsed, grammar)
        // Uses before the region inside the loop around it run again after it.
        val loop = source.ancestors(nodes.first()).drop(1)
            .takeWhile { it !== function }
            .firstOrNull { grammar.isLoop(it) }
        // The loop span is passed as a range of offsets, and it is null when no loop lies between
        // the region and its function.
        val flow = RegionFlow.computeRegion(
            uses, region.start, region.end,
            loop?.let { source.startOffset(it) until source.endOffset(it) },
            emptySet(),
        )

        // A name's type comes from its last declaration before the region, else from the one in it.
        val resolver = NameResolver(source, scope, spot.buffers)
        suspend fun typeOf(name: String): String? = resolver.resolve(
            uses.lastOrNull { it.name == name && it.role == UseRole.DECLARE && it.start < region.start }
                ?: uses.firstOrNull { it.name == name && it.role == UseRole.DECLARE },
        )
        // A method's own object (`self`) comes with the new method, not as a parameter of it.
        val receivers = if (!isMethod) emptySet() else uses
            .filter { it.start >= region.start && it.end <= region.end && grammar.getEscape(it.node, source.parsed) == Escape.SELF }
            .mapTo(HashSet()) { it.name }
        // Each input keeps the order given by flow.inputs and gets the type found by typeOf, which
        // may be null.
        val inputs = flow.inputs.filterNot { it in receivers }.map { ExtractedInput(it, typeOf(it)) }

        val outputsAsReturn = Escape.RETURN in escapes
        val declaredReturnType = when {
            // When the region holds a return, the new method takes the enclosing function's
            // written return type, with a leading colon removed. For example, ": number" gives
            // "number".
            outputsAsReturn -> function?.let { grammar.getReturnType(it) }
                ?.let { source.textOf(it).removePrefix(":").trim() }
            // Only a single output gets a type. Zero outputs, or several, give null.
            flow.outputs.size == 1 -> typeOf(flow.outputs.single())
            else -> null
        }
        // A block that is itself an expression gives back the value of its last statement.
        val list = region.list
        // An expression region has no list, so this is false for it.
        val blockYieldsValue = list != null && grammar.isTailExpression(region.statements.last(), list)

        return ExtractMethodOperation(
            source = source,
            sourceText = scope.treeRef.loadText(source.path),
            region = region,
            anchor = declaration,
            isMethod = isMethod,
            isStatic = isStatic,
            flow = flow,
            inputs = inputs,
            declaredReturnType = declaredReturnType,
            outputsAsReturn = outputsAsReturn,
            blockYieldsValue = blockYieldsValue,
            isAsync = Escape.AWAIT in escapes,
            isGenerator = Escape.YIELD in escapes,
            defaultName = null,
        )
    }

    /**
     * The selection, without the whitespace around it, as whole statements of one statement list,
     * else as one expression; null when it is neither.
     */
    private fun findRegion(source: ParsedSource, spot: CodeSpot): Region? {
        // A caret without a selection gives no region.
        if (spot.caret) return null
        // The trimmed range is inclusive, so end is made exclusive. Example: a selection of
        // offsets 10 to 20 with spaces at 10 and 19 gives start 11 and end 19.
        val trimmed = source.trimmedRange(spot.start, spot.end)
        if (trimmed.isEmpty()) return null
        val start = trimmed.first
        val end = trimmed.last + 1
        val grammar = source.grammar
        val covering = source.nodeCovering(start, end)
        if (grammar.isStatementList(covering)) {
            // These are the statements that overlap the trimmed span, without trivia nodes.
            val statements = covering.namedChildren.filter {
                !it.isTrivia() && source.startOffset(it) < end && source.endOffset(it) > start
            }
            if (statements.isEmpty()) return null
            // A selection that starts or ends inside a statement gives no region.
            if (source.startOffset(statements.first()) != start || source.endOffset(statements.last()) != end) return null
            return Region(start, end, statements = statements, list = covering)
        }
        // The nodes spanning exactly the selection, innermost first.
        val exact = source.ancestors(covering)
            .takeWhile { source.startOffset(it) == start && source.endOffset(it) == end }
            .toList()
        // A selection that is exactly one statement of a list becomes a one-statement region.
        exact.firstOrNull { node -> node.parent?.let { grammar.isStatementList(it) } == true }?.let { statement ->
            return Region(start, end, statements = listOf(statement), list = statement.parent)
        }
        // The list runs innermost first, so lastOrNull picks the outermost extractable node that
        // spans exactly the selection.
        val expression = exact.lastOrNull { ExtractionAnalyzer.isExtractable(it, source) } ?: return null
        return Region(start, end, expression = expression)
    }

    /**
     * How control leaves [nodes]: returns, awaits, yields and uses of the own object, skipping
     * nested functions; a `break` or `continue` counts only when its loop is outside [nodes].
     */
    private fun collectEscapes(nodes: List<SyntaxNode>, source: ParsedSource): Set<Escape> {
        val grammar = source.grammar
        val found = HashSet<Escape>()
        // Each node is walked with whether a loop inside the region holds it.
        val stack = ArrayDeque(nodes.map { it to false })
        while (stack.isNotEmpty()) {
            val (node, inLoop) = stack.removeLast()
            // getEscape is asked about every node visited, including the region's own nodes.
            when (val escape = grammar.getEscape(node, source.parsed)) {
                null -> {}
                // A `break` or `continue` inside a loop that is itself in the region stays in the
                // region, so it is not counted.
                Escape.BREAK, Escape.CONTINUE -> if (!inLoop) found.add(escape)
                else -> found.add(escape)
            }
            // A nested function or lambda is checked itself but not walked into, so its returns
            // and awaits do not count for the region.
            if (grammar.isScope(node)) continue
            val loop = inLoop || grammar.isLoop(node)
            // All children are pushed, not only named ones. The walk order does not matter, since
            // the result is a set.
            for (child in node.children) stack.addLast(child to loop)
        }
        return found
    }
}
