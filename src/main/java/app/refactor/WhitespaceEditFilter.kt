package app.refactor

import com.altatix.refactor.plan.TextRange
import kotlin.Pair

object WhitespaceEditFilter {
  // Drop edits that replace spaces/tabs with nothing but spaces/tabs when the
  // range lies in the leading indentation of its line.
  fun removeWhitespaceOnlyEdits(
    text: String,
    edits: List<Pair<TextRange, String>>,
  ): List<Pair<TextRange, String>> {
    val result = ArrayList<Pair<TextRange, String>>()
    for ((range, replacement) in edits) {
      if (isWhitespaceLineEdit(text, range, replacement)) continue
      result.add(range to replacement)
    }
    return result
  }

  /**
   * An empty replacement or empty range also passes. Range offsets must lie within text.
   */
  private fun isWhitespaceLineEdit(text: String, range: TextRange, replacement: String): Boolean {
    // Replacement made only of spaces and tabs, over a range of only spaces and tabs.
    if (replacement.all { it == ' ' || it == '\t' }) {
      var i = range.start
      while (i < range.end) {
        if (text[i] != ' ' && text[i] != '\t') return false
        i++
      }
      // Everything from the line start up to the range must be spaces or tabs too.
      i = range.start
      // The walk stops at the previous '\n' or the start of the text.
      while (i > 0 && text[i - 1] != '\n') {
        if (text[i - 1] != ' ' && text[i - 1] != '\t') return false
        i--
      }
      return true
    }
    return false
  }
}
