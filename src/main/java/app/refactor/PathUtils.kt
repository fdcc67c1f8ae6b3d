package app.refactor

object PathUtils {

    /**
     * Where new lines go: the start of the line after the last non-ignored node of the header
     * that opens the file, or 0 when there is none.
     */
    fun findInsertionOffset(source: ParsedSource): Int {
        val headerNodes = source.parsed.root.children.takeWhile { source.grammar.isFileHeader(it) }
    
        // Only the leading run of header nodes counts; any header node after the first other node
        // is not looked at.
        val lastHeaderNode = headerNodes.lastOrNull { !it.isTrivia() } ?: return 0
    
        // A node may hold the line breaks after it (Kotlin's import list does), so they are left out.
        val endOffset = source.trimmedRange(source.startOffset(lastHeaderNode), source.endOffset(lastHeaderNode)).last + 1
    
        val nextLineStart = IndentKit.lineEnd(source.content, endOffset) + 1
        // The cap keeps the offset inside the text when the header sits on its last line.
        return nextLineStart.coerceAtMost(source.content.length)
    }

    /** The text inserting [lines] at [offset], with the line breaks needed around it. */
    fun formatInsertion(lines: Collection<String>, source: ParsedSource?, offset: Int): String {
        if (lines.isEmpty()) return ""
        // Every line, including the last, ends with a line break.
        val text = lines.joinToString("\n", postfix = "\n")
        val fileHeader = source?.content?.substring(0, offset) ?: ""
        // A file with no top-level node whose text contains "import" anywhere gets a blank line
        // between its header and the inserted text.
        val needsBlankLine = fileHeader.isNotBlank() && source?.parsed?.root?.children?.none{source.textOf(it).contains("import")} == true;
        // Starts the inserted text on a line of its own when the preceding text does not end in a
        // line break.
        val leading = if (fileHeader.isEmpty() || fileHeader.endsWith('\n')) "" else "\n"
        return leading + (if(needsBlankLine) "\n" else "") + text
    }

    fun parentPath(relative: String): String = relative.substringBeforeLast('/', "")

    /** The path leading from [fromDir] to [toPath], starting with `./` when no step goes up. */
    fun relativePath(fromDir: String, toPath: String): String {
        // [fromDir] is read as a directory. Example: "a/b" and "a/c/d" give "../c/d", while
        // equal paths give "./".
        val a = fromDir.split('/').filter { it.isNotEmpty() }
        val b = toPath.split('/').filter { it.isNotEmpty() }
        var i = 0
        while (i < a.size && i < b.size && a[i] == b[i]) i++
        val up = List(a.size - i) { ".." }
        val result = (up + b.drop(i)).joinToString("/")
        return if (up.isEmpty()) "./$result" else result
    }

    /** Resolves `.` and `..` segments and drops empty ones. */
    fun normalizePath(path: String): String {
        // A `..` with nothing left to remove is dropped, and a leading slash is lost. Example:
        // "/a/./b/../c" gives "a/c".
        val out = ArrayList<String>()
        for (part in path.split('/')) {
            when (part) {
                "", "." -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
                else -> out.add(part)
            }
        }
        return out.joinToString("/")
    }
}
