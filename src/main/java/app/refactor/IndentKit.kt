package app.refactor

/**
 * Helpers for detecting and re-basing indentation.
 */
object IndentKit {

    /**
     * The unit one nesting level indents by — `"\t"` if a line starts with a
     * tab, else the smallest leading run of two to eight spaces, defaulting to
     * four spaces.
     */
    fun detectIndentUnit(text: String): String {
        var smallest = Int.MAX_VALUE
        var lineStart = true
        var pending = 0
        for (c in text) {
            if (lineStart) {
                // Only the leading whitespace of each line is examined; the rest of the line is
                // skipped until the next newline.
                when (c) {
                    '\t' -> return "\t"
                    ' ' -> {
                        pending++; continue
                    }

                    '\n' -> {
                        // Whitespace-only lines reset the count, so they never set the unit.
                        pending = 0; continue
                    }

                    else -> {
                        // Runs of one space or more than eight are ignored; lines indented 4 and 8
                        // give four spaces.
                        if (pending in 2..8 && pending < smallest) {
                            smallest = pending
                        }
                        lineStart = false
                    }
                }
            }
            if (c == '\n') {
                lineStart = true
                pending = 0
            }
        }
        return " ".repeat(if (smallest == Int.MAX_VALUE) 4 else smallest)
    }

    fun lineIndent(text: String, offset: Int): String {
        val start = lineStart(text, offset)
        var end = start
        while (end < text.length && (text[end] == ' ' || text[end] == '\t')) end++
        return text.substring(start, end)
    }

    fun lineStart(text: String, offset: Int): Int =
        text.lastIndexOf('\n', (offset - 1).coerceAtLeast(-1)) + 1

    fun lineEnd(text: String, offset: Int): Int =
        text.indexOf('\n', offset).let { if (it < 0) text.length else it }

    /**
     * Re-bases every line after the first from [oldUnit] onto [newUnit];
     * lines not starting with [oldUnit] lose all leading spaces and tabs.
     * The first line is only prefixed with [newUnit]. Blank lines become empty.
     */
    fun prefixLines(text: String, oldUnit: String, newUnit: String): List<String> =
        text.split('\n').mapIndexed { i, line ->
            val stripped = when {
                i == 0 -> line
                // With oldUnit four spaces and newUnit `"\t"`, `"        x"` becomes `"\t    x"`.
                line.startsWith(oldUnit) -> line.substring(oldUnit.length)
                else -> line.trimStart(' ', '\t')
            }
            if (stripped.isBlank()) "" else newUnit + stripped
        }
}
