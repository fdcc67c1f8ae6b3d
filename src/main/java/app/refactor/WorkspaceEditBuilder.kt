package app.refactor

import com.altatix.codewriter.FileMove
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.FileOperation
import com.altatix.languageserver.WorkspacePlan
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Conflict
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import java.nio.file.Path

/**
 * Turns a `WorkspacePlan` into a [Contribution]: merges each file's text edits, gathers the
 * file moves, creates and deletes the plan carries, and reports files outside the open folder as a conflict.
 */
class WorkspaceEditBuilder(
  private val resolver: RenameRefactor,
  private val root: Path,
  private val origin: Origin,
  private val syncer: AsyncTextCache,
) {
  suspend fun buildContribution(plan: WorkspacePlan, declaration: Pair<String, TextRange>?): Contribution {
    val conflicts = mutableListOf<Conflict>()
    val moves = mutableListOf<FileMove>()
    val created = mutableSetOf<String>()
    val deleted = mutableSetOf<String>()
    // renamed file's new uri → its path before the rename
    val resolved = HashMap<String, String>()
    // path → the editor collecting that file's edits
    val editors = HashMap<String, DocumentEditor>()
    val outsideOpen = mutableSetOf<String>()
    // A renamed file's new uri resolves to its old path first. Any uri outside the open folder is
    // recorded for the summary conflict.
    fun resolveUri(uri: String): String? =
      resolved[uri] ?: resolver.relativeToOpenFolder(root, uri).also { if (it == null) outsideOpen.add(uri) }

    // Steps are handled in order, because a rename must be recorded before later steps address the
    // file by its new uri.
    for (step in plan.steps) when (step) {
      is DocumentEdits -> {
        val path = resolveUri(step.uri) ?: continue   // a file outside the open folder can't be written here
        val text = syncer.loadText(path)
        val editor = editors.getOrPut(path) { DocumentEditor(path, text) }
        editor.applyEdits(step, conflicts)
      }
      is FileOperation.Rename -> {
        val from = resolveUri(step.oldUri) ?: continue
        val to = resolver.relativeToOpenFolder(root, step.newUri)
        if (to == null) { outsideOpen.add(step.newUri); continue }
        moves.add(FileMove(from, to))
        // later steps may edit the file under its *new* uri; keep both addressed to the same file
        resolved[step.newUri] = from
      }
      is FileOperation.Create -> {
        val to = resolver.relativeToOpenFolder(root, step.uri)
        if (to == null) { outsideOpen.add(step.uri); continue }
        created.add(to)
      }
      is FileOperation.Delete -> resolveUri(step.uri)?.let { deleted.add(it) }
    }
    // One summary conflict, with no uri, covers every file outside the open folder.
    if (outsideOpen.isNotEmpty()) conflicts.add(Conflict(
      null,
      "It would also change ${outsideOpen.size} ${if (outsideOpen.size == 1) "file" else "files"} " +
        "outside the open folder (a library or the SDK), which are not changed here.",
    ))

    return Contribution(
      buildMap {
        // Convert each file's kept edits into changes, skipping files left with none
        for ((path, editor) in editors) {
          val text = editor.text
          val edits = EditCoalescer.coalesceEdits(
            text.text,
            text.lines,
            WhitespaceEditFilter.removeWhitespaceOnlyEdits(text.text, editor.edits),
          )
          val changes = edits.map { (range, newText) ->
            val kind = if (declaration != null && declaration.first == path && declaration.second.overlaps(range)) {
              ChangeKind.DECLARATION
            } else {
              ChangeKind.CODE
            }
            // Ranges are in the original file's coordinates, so the old text is read from the base
            // text.
            val oldText = (text.text.substring(range.start, range.end))
            Change(
              range,
              oldText,
              newText,
              kind,
              Certainty.CERTAIN,
              origin,
            )
          }
          // Files whose edits were all filtered out contribute no entry.
          if (changes.isNotEmpty()) put(path, changes)
        }
      },
      moves,
      created,
      deleted,
      conflicts,
      listOfNotNull((origin as? Origin.Server)?.title),
    )
  }

  /**
   * Accumulates one document's edits across the plan's steps in original-file coordinates — later
   * steps address the file's text as earlier steps already left it, so each new edit is re-based through
   * the edits already kept before it is checked for overlap with them.
   */
  class DocumentEditor(private val uri: String, val text: BaseText) {
    val edits = mutableListOf<Pair<TextRange, String>>()
    // line index of the text as the kept edits leave it, built on demand
    private var lines: LineIndex? = null

    /**
     * Folds the next plan step's edits into those kept so far.
     *
     * A new edit whose ends fall inside a kept edit, or which overlaps a kept edit it doesn't fully replace,
     * is not applied and is reported as a conflict; kept edits lying wholly inside a new edit are replaced by it.
     */
    fun applyEdits(docEdits: DocumentEdits, conflicts: MutableList<Conflict>) {
      val starts = IntArray(edits.size) { edits[it].first.start }
      val ends = IntArray(edits.size) { edits[it].first.end }
      // shifts[i] is the total length change of kept edits before i. For example, one kept edit
      // replacing 10..14 with "xy" gives shifts = [0, -2], so in edited text that edit spans
      // 10..12.
      val shifts = IntArray(edits.size + 1).also { d ->
        for (i in edits.indices) d[i + 1] = d[i] + edits[i].second.length - edits[i].first.length
      }

      fun offsetOf(line: Int, character: Int): Int {
        // With no kept edits the edited text is the original, so no rebuild is needed.
        if (edits.isEmpty()) return text.lines.offsetAt(line, character)
        return toOffset(line, character)
      }

      val incoming = docEdits.edits.map { edit ->
        val start = offsetOf(edit.range.start.line, edit.range.start.character)
        val end = offsetOf(edit.range.end.line, edit.range.end.character)
        Triple(start, end, edit.newText)
      }.sortedWith(compareBy({ it.first }, { it.second }))

      // an insertion followed by an edit at the same offset becomes one edit
      val incomingCoalesced = mutableListOf<Triple<Int, Int, String>>()
      incoming.forEach { (a, b, t) ->
        val last = incomingCoalesced.lastOrNull()
        // Incoming edits are sorted by start then end, so an insertion comes before an edit at the
        // same offset and its text goes first.
        if (last != null && last.first == a && last.second == last.first && b >= a) {
          incomingCoalesced[incomingCoalesced.lastIndex] = Triple(a, b, last.third + t)
        } else incomingCoalesced += Triple(a, b, t)
      }
      val shifted = mutableListOf<Pair<TextRange, String>>()
      val removed = mutableSetOf<Int>()
      for ((stepStart, stepEnd, newText) in incomingCoalesced) {
        // map both ends back to the original text; null means the offset falls inside a kept edit
        val start = if (edits.isEmpty()) stepStart else mapOffset(stepStart, starts, ends, shifts, atEnd = false)
        // An insertion's end is mapped like its start so that both ends agree and end >= start
        // holds.
        val end = if (edits.isEmpty()) stepEnd else mapOffset(stepEnd, starts, ends, shifts, atEnd = stepEnd > stepStart)
        if (start == null || end == null || end < start) {
          conflicts += Conflict(uri, "The server changed the same place of $uri twice; it was not applied.")
          continue
        }
        if (stepEnd > stepStart) {
          // kept edits that this one replaces are dropped
          removed += collectOverlapping(stepStart, stepEnd, start, end, starts, ends, shifts)
        }
        shifted += text.lines.rangeOf(start, end) to newText
      }
      val combined = edits.filterIndexed { i, _ -> i !in removed } + shifted
      val sorted = combined.sortedWith(compareBy({ it.first.start }, { it.first.end }))
      edits.clear()
      for (edit in sorted) {
        val last = edits.lastOrNull()
        if (last == null || !last.first.overlaps(edit.first)) {
          edits += edit
          continue
        }

        // A kept insertion and a non-empty edit starting at the same offset merge into one edit,
        // with the insertion's text first.
        if (last.first.length == 0 && edit.first.length > 0 && last.first.start == edit.first.start) {
          edits[edits.lastIndex] = text.lines.rangeOf(edit.first.start, edit.first.end) to (last.second + edit.second)
        } else if (last == edit && edit.first.length != 0) {
          continue
        } else conflicts += Conflict(
          uri,
          "The server changed line ${edit.first.startLine + 1} of $uri twice; it was not applied."
        )
      }
      // The kept edits changed, so the cached line index of the edited text is stale.
      lines = null
    }
    private fun toOffset(line: Int, character: Int): Int =
      (lines ?: LineIndex(buildText()).also { lines = it }).offsetAt(line, character)
    /**
     * This relies on edits being sorted and non-overlapping in original coordinates.
     */
    private fun buildText(): String = buildString {
      var cursor = 0
      for ((range, newText) in edits) {
        append(text.text, cursor, range.start)
        append(newText)
        cursor = range.end
      }
      append(text.text, cursor, text.text.length)
    }

    /**
     * Returns the indices of kept edits that lie wholly inside the new edit, both in edited coordinates
     * ([stepStart], [stepEnd]) and in original ones ([start], [end]), in order.
     */
    private fun collectOverlapping(
      stepStart: Int,
      stepEnd: Int,
      start: Int,
      end: Int,
      starts: IntArray,
      ends: IntArray,
      shifts: IntArray,
    ): List<Int> {
      // Find the first shifted kept edit at or after the requested range start.
      var lo = 0
      var hi = starts.size
      while (lo < hi) {
        val mid = (lo + hi) ushr 1
        // Kept edit mid starts at starts[mid] + shifts[mid] in edited text.
        if (starts[mid] + shifts[mid] < stepStart) lo = mid + 1 else hi = mid
      }
      val result = mutableListOf<Int>()
      var i = lo
      while (i < starts.size && starts[i] + shifts[i] <= stepEnd) {
        val mappedEnd = ends[i] + shifts[i + 1]
        // Both coordinate checks must pass: the new edit must cover the kept edit in edited text
        // and in the original text.
        if (mappedEnd <= stepEnd && start <= starts[i] && ends[i] <= end) result += i
        i++
      }
      return result
    }

    /**
     * Maps an offset in the text as the kept edits leave it back to the original file's.
     * Null when it lands inside a kept edit; an edit's boundaries map to that edit's original start or end.
     * [atEnd] is set for the end of a non-empty edit.
     */
    private fun mapOffset(offset: Int, starts: IntArray, ends: IntArray, shifts: IntArray, atEnd: Boolean): Int? {
      if (atEnd) {
        // first kept edit whose edited end is at or after the offset
        var lo = 0
        var hi = starts.size
        while (lo < hi) {
          val mid = (lo + hi) ushr 1
          if (ends[mid] + shifts[mid + 1] < offset) lo = mid + 1 else hi = mid
        }
        // The offset lies past every kept edit, so the whole shift is undone.
        if (lo == starts.size) return offset - shifts[starts.size]
        val mappedStart = starts[lo] + shifts[lo]
        val mappedEnd = ends[lo] + shifts[lo + 1]
        return when {
          offset < mappedStart -> offset - shifts[lo]
          // When a kept edit's new text is empty, its edited start and end coincide, and this case
          // wins, so the end lands on the original start.
          offset == mappedStart -> starts[lo]
          offset == mappedEnd -> ends[lo]
          else -> null
        }
      }
      // last kept edit whose edited start is at or before the offset
      var lo = 0
      var hi = starts.size
      while (lo < hi) {
        val mid = (lo + hi) ushr 1
        if (starts[mid] + shifts[mid] <= offset) lo = mid + 1 else hi = mid
      }
      // The offset lies before every kept edit, so it is unchanged.
      if (lo == 0) return offset
      val mappedStart = starts[lo - 1] + shifts[lo - 1]
      return when {
        // The end test comes before the start test so that a kept deletion, whose edited start and
        // end coincide, maps to its original end. Offsets strictly inside a kept edit's new text
        // return null.
        offset >= ends[lo - 1] + shifts[lo] -> offset - shifts[lo]
        offset == mappedStart -> starts[lo - 1]
        else -> null
      }
    }
  }
}
