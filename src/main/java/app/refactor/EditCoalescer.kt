package app.refactor

import com.altatix.refactor.plan.TextRange
import kotlin.Pair

// Merges neighbouring word-character edits that are joined by word characters on
// one line, then widens word-character edits over adjacent word characters up to
// the neighbouring edits.
object EditCoalescer {
  fun coalesceEdits(
    text: String,
    lines: LineIndex,
    edits: List<Pair<TextRange, String>>,
  ): List<Pair<TextRange, String>> {
    // Empty input is returned as is.
    if (edits.isEmpty()) return edits
    // Join an edit onto the previous one when both edits and the text between
    // them are word characters and the gap stays on one line.
    val merged = ArrayList<Triple<Int, Int, String>>(edits.size)
    for ((range, replacement) in edits) {
      val last = merged.lastOrNull()
      if (last != null &&
        isAllWordChars(replacement) && isWordRange(text, range.start, range.end) &&
        isAllWordChars(last.third) && isWordRange(text, last.first, last.second) &&
        last.second <= range.start && isWordRange(text, last.second, range.start)
      ) {
        val gap = lines.rangeOf(last.second, range.start)
        // The gap must stay on one line, or the edits stay separate.
        if (gap.startLine == gap.endLine) {
          // The gap text is kept inside the merged replacement. For "ab_cd", (0,2)->"x" and
          // (3,5)->"y" become (0,5)->"x_y".
          merged[merged.lastIndex] = Triple(last.first, range.end, last.third + text.substring(last.second, range.start) + replacement)
          continue
        }
      }
      merged.add(Triple(range.start, range.end, replacement))
    }
    // Widen word-character edits over adjacent word characters, stopping at the
    // end of the previous edit and the start of the next one.
    val expanded = ArrayList<Pair<TextRange, String>>(merged.size)
    for ((i, entry) in merged.withIndex()) {
      val (start, end, replacement) = entry
      if (isAllWordChars(replacement) && isWordRange(text, start, end)) {
        // The neighbours bound the widening, so widened ranges never pass into the next or
        // previous edit. For "fooBar" alone, (3,6)->"Baz" widens to (0,6)->"fooBaz".
        val floor = if (i > 0) merged[i - 1].second else 0
        val cap = if (i < merged.lastIndex) merged[i + 1].first else text.length
        var left = start
        var right = end
        while (left > floor && WordSearch.isIdentifierChar(text[left - 1])) left--
        while (right < cap && WordSearch.isIdentifierChar(text[right])) right++
        val expandedRange = lines.rangeOf(left, right)
        val prefix = text.substring(left, start)
        val postfix = text.substring(end, right)
        expanded.add(expandedRange to prefix + replacement + postfix)
      } else {
        // Other edits keep their range and replacement.
        expanded.add(lines.rangeOf(start, end) to replacement)
      }
    }
    return expanded
  }

  private fun isAllWordChars(text: String): Boolean =
    text.all { WordSearch.isIdentifierChar(it) }

  private fun isWordRange(text: String, start: Int, end: Int): Boolean {
    for (i in start until end) if (!WordSearch.isIdentifierChar(text[i])) return false
    return true
  }
}
