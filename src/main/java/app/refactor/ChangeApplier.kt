package app.refactor

import com.altatix.refactor.plan.Change

object ChangeApplier {
  /**
   * Returns [text] with [changes] applied in order of their start. Throws if the changes overlap
   * or reach past the end of [text].
   */
  fun apply(text: String, changes: List<Change>): String {
    if (changes.isEmpty()) return text
    val sorted = changes.sortedWith(compareBy { it.range.start })
    // The net change is clamped at zero, so capacity never drops below text.length.
    val out = StringBuilder(text.length + sorted.sumOf { it.new.length - it.range.length }.coerceAtLeast(0))
    var cursor = 0
    for (change in sorted) {
      // A zero-length insertion at the cursor still passes.
      require(change.range.start >= cursor && change.range.end <= text.length) {
        "Changes overlap or leave the text at ${change.range.start}"
      }
      out.append(text, cursor, change.range.start)
      out.append(change.new)
      cursor = change.range.end
    }
    out.append(text, cursor, text.length)
    return out.toString()
  }
}
