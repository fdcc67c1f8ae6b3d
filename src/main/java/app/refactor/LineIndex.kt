/*
 * Converts between character offsets and zero-based line and column positions in one text, using a
 * table of line start offsets built once at construction. offsetAt clamps the column to its line
 * and sends any line past the end to the text length; lineIndexOf binary-searches the table;
 * rangeOf and rangeOfPositions join both directions into a TextRange.
 */
package app.refactor

import com.altatix.refactor.plan.TextRange

class LineIndex(private val text: String) {
    private val lineStarts: IntArray = run {
        // One slot per newline plus one, so "a\nb" gets starts [0, 2], with slot 0 left at 0.
        val starts = IntArray(text.count { it == '\n' } + 1)
        var line = 1
        text.indices.forEach { offset ->
            if (text[offset] == '\n') starts[line++] = offset + 1
        }
        starts
    }

    val lineCount: Int get() = lineStarts.size

    fun offsetAt(line: Int, column: Int): Int {
        require(line >= 0 && column >= 0) { "A position is never negative: $line:$column" }
        if (line >= lineStarts.size) return text.length
        return lineStarts[line] + column.coerceAtMost(lineLength(line))
    }

    fun lineLength(line: Int): Int =
        (if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length) - lineStarts[line]

    fun lineText(line: Int): String = text.substring(lineStarts[line], lineStarts[line] + lineLength(line))

    fun lineIndexOf(offset: Int): Int {
        // Largest line whose start offset is <= offset, so an offset is always inside some line.
        var low = 0
        var high = lineStarts.size - 1
        while (low < high) {
            // Rounding mid up means low = mid always moves forward, so the loop ends.
            val mid = (low + high + 1) ushr 1
            if (lineStarts[mid] <= offset) low = mid else high = mid - 1
        }
        return low
    }

    fun rangeOf(startOffset: Int, endOffset: Int): TextRange {
        require(startOffset in 0..endOffset && endOffset <= text.length) {
            "Not a range of the text: $startOffset..$endOffset of ${text.length}"
        }
        val startLine = lineIndexOf(startOffset)
        val endLine = lineIndexOf(endOffset)
        return TextRange(
            start = startOffset,
            end = endOffset,
            startLine = startLine,
            startColumn = startOffset - lineStarts[startLine],
            endLine = endLine,
            endColumn = endOffset - lineStarts[endLine]
        )
    }

    fun rangeOfPositions(startLine: Int, startColumn: Int, endLine: Int, endColumn: Int): TextRange {
        val start = offsetAt(startLine, startColumn)
        // An end that falls before the start becomes an empty range at the start, which keeps
        // rangeOf's require satisfied.
        return rangeOf(start, maxOf(start, offsetAt(endLine, endColumn)))
    }
}
