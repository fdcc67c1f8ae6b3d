/*
 * Binds a file's path and content to its language support and parsed tree, and adds helpers for
 * offsets, indentation, ancestors and line numbers. create looks up the grammar in the registry
 * before parsing, and it throws RefactorException with 422 when either step fails. lineTable and
 * indentUnit are built lazily on first use and then reused.
 */
package app.refactor

class ParsedSource(
    val path: String,
    val content: String,
    val grammar: LanguageSupport,
    val parsed: ParsedFile,
) {
    val lineTable: LineIndex by lazy { LineIndex(content) }

    val indentUnit: String by lazy { IndentKit.detectIndentUnit(content) }

    fun startOffset(node: SyntaxNode): Int = parsed.startOffset(node)

    fun endOffset(node: SyntaxNode): Int = parsed.endOffset(node)

    fun textOf(node: SyntaxNode): String = parsed.textOf(node)

    /**
     * Gives the indentation of the line on which the node starts.
     */
    fun indentOf(node: SyntaxNode): String = IndentKit.lineIndent(content, startOffset(node))

    /**
     * The sequence begins with the node itself and ends after the root, whose parent is null.
     */
    fun ancestors(node: SyntaxNode): Sequence<SyntaxNode> = generateSequence(node) { it.parent }

    /**
     * The deepest node whose non-empty span contains [start]...[end].
     */
    fun nodeCovering(start: Int, end: Int): SyntaxNode {
        var node = parsed.root
        while (true) {
            // Zero-width children are skipped, and descent stops at the first node that has no
            // child covering the range, so an uncovered range yields the root.
            val child = node.children.firstOrNull {
                startOffset(it) <= start && end <= endOffset(it) &&
                    endOffset(it) > startOffset(it)
            } ?: return node
            node = child
        }
    }

    /** [start]...[end] with surrounding whitespace trimmed off. */
    fun trimmedRange(start: Int, end: Int): IntRange {
        var s = start
        var e = end
        // Text made only of whitespace leaves s equal to e, which gives an empty range; for
        // content "  ab " and 0..5 the result is 2 until 4.
        while (s < e && content[s].isWhitespace()) s++
        while (e > s && content[e - 1].isWhitespace()) e--
        return s until e
    }

    /** 1-based line number of [offset]. */
    fun lineNumber(offset: Int): Int = lineTable.lineIndexOf(offset) + 1

    companion object {
        fun create(
            path: String,
            content: String,
            registry: LanguageRegistry,
        ): ParsedSource {
            // The grammar is checked first, so an unsupported file gets the message that lists the
            // readable languages before any parse is tried.
            val grammar = registry.findLanguage(path)
                ?: throw RefactorException(
                    422,
                    "Refactoring reads ${registry.titles.joinToString(", ")} files; " +
                        "this one is not.",
                )
            val parsed = ParsedFile.create(path, content)
                ?: throw RefactorException(
                    422,
                    "The ${grammar.title} grammar could not read this file.",
                )
            return ParsedSource(path, content, grammar, parsed)
        }
    }
}
