package app.refactor

import com.altatix.sourceparser.Language

/**
 * A parsed source file: its syntax tree plus the matching [Language],
 * with offsets mapped between the tree's byte positions and the text's chars.
 */
class ParsedFile(
    val language: Language,
    val text: String,
    private val tree: ParseTree,
) {
    private val lines = Utf8OffsetMap(text)

    val root: SyntaxNode get() = tree.root

    val rootNode: SyntaxNode get() = tree.root

    val rootType: String get() = tree.root.type

    /** The deepest node whose span holds [offset], or null when the root's span does not. */
    fun nodeAt(offset: Int): SyntaxNode? {
        // Out-of-range offsets are clamped to the text first, so a negative offset looks up the
        // first position and an offset past the end looks up the last.
        val bytePos = lines.toByteOffset(offset.coerceIn(0, text.length))
        var node = tree.root
        // The root check includes its end byte but children exclude theirs, so an offset at the
        // very end of the file returns the root.
        if (bytePos < node.startByte || bytePos > node.endByte) return null
        while (true) {
            node = node.children.firstOrNull {
                bytePos >= it.startByte && bytePos < it.endByte
            } ?: return node
        }
    }

    fun startOffset(node: SyntaxNode): Int = lines.toCharOffset(node.startByte)

    fun endOffset(node: SyntaxNode): Int = lines.toCharOffset(node.endByte)

    fun textOf(node: SyntaxNode): String = text.substring(startOffset(node), endOffset(node))

    fun text(node: SyntaxNode): String = textOf(node)

    companion object {
        /** Builds the [ParsedFile], or null when no code language matches [path] or parsing fails. */
        fun create(path: String, text: String): ParsedFile? {
            val language = Language.detect(path) { text }
            if (language == null || !language.code) return null
            // Any exception from the parser becomes null, like an unmatched language.
            val tree = runCatching { TreeParser.parse(language.id, text) }.getOrNull()
                ?: return null
            return ParsedFile(language, text, tree)
        }

        fun try_parse(path: String, text: String): ParsedFile? = create(path, text)

        val factory: Companion get() = this
    }
}
