package app.refactor

/**
 * Helpers for pulling code out of markdown-formatted text.
 *
 *  - [extractFencedCode] takes the body of the first ``` fenced code block,
 *    or the first non-blank line when there is no fence.
 *  - [toLetBinding] replaces a leading parenthesised prefix with `let`.
 */
object MarkdownCode {

    fun extractFencedCode(text: String): String? {
        val lines = text.lines()
        val open = lines.indexOfFirst { it.trimStart().startsWith("```") }
        if (open < 0)
            return lines.firstOrNull { it.isNotBlank() }?.trim()
        // An unclosed fence takes every line to the end of the text.
        val close = (open + 1.. lines.lastIndex)
            .firstOrNull { lines[it].trimStart().startsWith("```") }
        return lines.subList(open + 1, close ?: lines.size)
            .joinToString("\n")
            .trim()
            .takeIf(String::isNotEmpty)
    }

    /** `(i32) v12 = bump(v12)` → `let v12 = bump(v12)`. */
    fun String.toLetBinding(): String {
        if (!startsWith("(")) return this
        val close = indexOf(')')
        // Without a closing parenthesis the text is returned unchanged.
        return if (close < 0) this else "let " + substring(close + 1).trim()
    }
}
