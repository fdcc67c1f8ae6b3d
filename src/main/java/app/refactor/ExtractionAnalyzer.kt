package app.refactor

import com.altatix.refactor.code.UseRole
import com.altatix.refactor.operation.CodeSpot

/**
 * Expression analysis for [ExtractVariableOperation].
 *
 * Grammar questions (declarations, captured names, use roles) go to the attached [LanguageSupport];
 * node offsets come from the [ParsedSource].
 */
internal object ExtractionAnalyzer {
    /**
     * Extractable ancestors from specific to general. Without a selection, the range is only the
     * caret position. An exact selection comes first. Walking stops at a local declaration, class
     * member or constant boundary.
     */
    fun findCandidates(parsed: ParsedSource, spot: CodeSpot): List<SyntaxNode> = with(parsed) {
        // A caret gives an empty range at its position, so only nodes that contain the caret
        // offset can qualify.
        val range = if (spot.caret) {
            val position = spot.start
            position until position
        } else {
            parsed.trimmedRange(spot.start, spot.end)
        }
        val start = range.first
        // Turns the inclusive last index into an exclusive end, e.g. range 5..9 gives start 5, end
        // 10; an empty range gives end == start.
        val end = if (range.isEmpty()) start else range.last + 1
        val inspector = parsed.grammar
        val nodes = mutableListOf<SyntaxNode>()
        for (node in parsed.ancestors(parsed.nodeCovering(start, end))) {
            // The check comes before the candidate test, so the boundary node itself is never a
            // candidate.
            if (inspector.isStatementList(node) || inspector.isScope(node) || inspector.isTypeBody(node)) break
            if (startOffset(node) <= start && endOffset(node) >= end && isExtractable(node, parsed)
            ) {
                // An ancestor covering the same range as the previous candidate adds nothing.
                val last = nodes.lastOrNull()
                if (last != null && startOffset(last) == startOffset(node) && endOffset(last) == endOffset(node)) continue
                nodes += node
            }
        }
        // With a real selection, a candidate matching it exactly is put before the others.
        if (!spot.caret) {
            val selected = nodes.firstOrNull { startOffset(it) == start && endOffset(it) == end }
            // Identity comparison removes only that node, and the rest keep their
            // specific-to-general order.
            if (selected != null) return listOf(selected) + nodes.filter { it !== selected }
        }
        nodes
    }

    /**
     * Names declared by [node]'s enclosing nodes, each mapped to the nearest one declaring it.
     * Walking stops at the same boundaries as [findCandidates].
     */
    fun enclosingDeclarations(node: SyntaxNode, parsed: ParsedSource): Map<String, SyntaxNode> {
        val inspector = parsed.grammar
        val names = LinkedHashMap<String, SyntaxNode>()
        // drop(1) leaves out [node] itself, so only enclosing nodes count as declarers.
        for (ancestor in parsed.ancestors(node).drop(1)) {
            if (inspector.isStatementList(ancestor) || inspector.isScope(ancestor) || inspector.isTypeBody(ancestor)) {
                break
            }
            // The walk goes outward, so putIfAbsent keeps the nearest declarer when a name is
            // declared at several levels.
            for (name in inspector.getCapturedNames(ancestor, node, parsed.parsed)) names.putIfAbsent(name, ancestor)
        }
        return names
    }

    /**
     * Names the expression reads from declarations in its enclosing nodes, unless redeclared on the
     * way up from the use. A variable declared before the statement could not read them.
     */
    fun findUnshadowedReads(node: SyntaxNode, parsed: ParsedSource): Map<String, SyntaxNode> {
        val declarations = enclosingDeclarations(node, parsed)
        if (declarations.isEmpty()) return declarations
        val inspector = parsed.grammar
        val reads = LinkedHashMap<String, SyntaxNode>()
        for (use in NameUseFinder.collectUses(node, parsed.parsed, inspector)) {
            val declaration = declarations[use.name] ?: continue
            // A name is recorded once. A shadowed use does not stop a later unshadowed use of the
            // same name from being recorded.
            if (use.role.reads && use.name !in reads) {
                // This walks from the use up to [node] inclusive. A redeclaration anywhere on that
                // path means the use does not read the enclosing declaration.
                val shadowed = generateSequence(use.node.parent()) { it.parent() }
                    .takeWhile { it !== node.parent() }
                    .any { use.name in inspector.getCapturedNames(it, use.node, parsed.parsed) }
                if (!shadowed) reads[use.name] = declaration
            }
        }
        return reads
    }

    fun isExtractable(node: SyntaxNode, parsed: ParsedSource): Boolean {
        val inspector = parsed.grammar
        // Nodes rejected by isExpression are never extractable.
        if (!inspector.isExpression(node)) return false
        // The node its parent resolves to is not extracted on its own.
        val parent = node.parent()
        if (parent != null && inspector.isCallExpression(parent) && inspector.calleeOf(parent) === node) {
            return false
        }
        // A bare identifier is only extractable where it is read.
        if (node.children.isEmpty()) {
            val role = inspector.getUseRole(node, parsed.parsed)
            if (node.kind.contains("identifier") && role != UseRole.READ) return false
        }
        return true
    }

    /** Nodes under [scope] with the same kind and source fragments as [node], in source order. */
    fun findEquivalentOccurrences(node: SyntaxNode, scope: SyntaxNode, parsed: ParsedSource): List<SyntaxNode> =
        with(parsed) {
            val fragments = collectSourceFragments(node, parsed)
            val matches = mutableListOf<SyntaxNode>()
            val stack = ArrayDeque(listOf(scope))
            while (stack.isNotEmpty()) {
                val candidate = stack.removeLast()
                // A match's total fragment length never exceeds its span, so the length test
                // cheaply rejects short nodes before fragments are collected.
                if (candidate.kind == node.kind &&
                    endOffset(candidate) - startOffset(candidate) >= fragments.sumOf { it.length } &&
                    isExtractable(candidate, parsed) &&
                    collectSourceFragments(candidate, parsed) == fragments
                ) {
                    // A matched node is not searched further, so nested matches inside it are
                    // never returned and results do not overlap.
                    matches += candidate
                } else {
                    // Children are pushed in reverse, so the leftmost child is popped first.
                    for (i in candidate.children.size - 1 downTo 0) {
                        stack.addLast(candidate.children[i])
                    }
                }
            }
            matches.sortedBy { startOffset(it) }
        }

    /** Leaf texts and the non-whitespace text between them, independent of layout. */
    fun collectSourceFragments(node: SyntaxNode, parsed: ParsedSource): List<String> = with(parsed) {
        val fragments = mutableListOf<String>()
        // position marks the end of text already consumed. maxOf keeps substring from getting a
        // reversed range when leaves overlap.
        var position = startOffset(node)
        val stack = ArrayDeque(listOf(node))
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            if (current.children.isNotEmpty()) {
                for (i in current.children.size - 1 downTo 0) {
                    stack.addLast(current.children[i])
                }
                continue
            }
            // The gap text before each leaf is kept without whitespace. This makes "a +  b" and
            // "a+b" give the same fragments.
            stripWhitespace(parsed.content.substring(position, maxOf(position, startOffset(current))))
                ?.let { fragments += it }
            // Trivia leaves add no text. position still moves past them, so they are not read
            // again as gap text.
            if (!current.isTrivia()) fragments += parsed.textOf(current)
            position = maxOf(position, endOffset(current))
        }
        // This takes the text after the last leaf up to the node's end.
        stripWhitespace(parsed.content.substring(position, maxOf(position, endOffset(node))))
            ?.let { fragments += it }
        fragments
    }

    /**
     * All-whitespace text gives null, so empty fragments never enter the list.
     */
    private fun stripWhitespace(text: String): String? = buildString {
        for (character in text) if (!character.isWhitespace()) append(character)
    }.ifEmpty { null }

    /** Short one-line expression text for operation descriptions. */
    fun summarizeText(text: String, maxLength: Int = 40): String {
        val singleLine = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        if (singleLine.length <= maxLength) return singleLine
        // The result is at most maxLength. A 50-character line becomes its first 39 characters
        // plus "…". maxLength must be at least 1.
        return singleLine.substring(0, maxLength - 1).trimEnd() + "…"
    }
}
