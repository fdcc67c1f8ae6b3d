package app.refactor

import com.altatix.codewriter.FileMove
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Conflict
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.FileEdit
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import java.util.UUID

/**
 * Assembles [Contribution]s into one plan: per-file edits, moves, conflicts, sources, groups,
 * move groups and notes.
 */
object PlanBuilder {
  class PlanResult(
    val edits: List<FileEdit>,
    val moves: List<FileMove>,
    val conflicts: List<Conflict>,
    val sources: List<String>,
    val groups: List<ChangeGroup>,
    val moveGroups: Map<String, String>,
    val notes: List<String>,
  ) {
    /** The plan of these edits, under a new id. */
    fun toPlan(title: String, kind: RefactorKind, folder: String) = RefactorPlan(
      id = UUID.randomUUID().toString(),
      title = title,
      kind = kind,
      folder = folder,
      files = edits,
      moves = moves,
      conflicts = conflicts,
      sources = sources,
      createdAt = System.currentTimeMillis(),
      groups = groups,
      moveGroups = moveGroups,
      notes = notes,
    )
  }

  /**
   * [texts] holds the base text of each path, keyed by path. A path with no base text gets
   * [BaseText.NEW].
   */
  fun buildPlan(
    contributions: List<Contribution>,
    texts: Map<String, BaseText>,
  ): PlanResult {
    /**
     * resolveChanges and dedupeMoves append to this list.
     */
    val conflicts = contributions.flatMap { it.conflicts }.toMutableList()
    val created = contributions.flatMap { it.created }.toSet()
    val deleted = contributions.flatMap { it.deleted }.toSet()

    // Several contributions can edit one file. Their changes are gathered per path and resolved together.
    val changesByFile = mutableMapOf<String, MutableList<Change>>()
    for (contribution in contributions) {
      for ((file, changes) in contribution.changes) {
        changesByFile.getOrPut(file) { mutableListOf() } += changes
      }
    }

    // Every changed, created or deleted path gets an edit, in sorted path order.
    val paths: Set<String> = (changesByFile.keys + created + deleted).toSortedSet()
    val edits = paths.mapIndexed { i, path ->
      val resolved = resolveChanges(path, changesByFile[path].orEmpty(), conflicts)
        .mapIndexed { j, c -> c.copy(id = "$i.$j") }
      FileEdit(path, texts[path] ?: BaseText.NEW, resolved, created = path in created, deleted = path in deleted)
    }

    /**
     * The first move from each source wins. A later move to another target becomes a conflict, and
     * an identical one is dropped.
     */
    val moves = dedupeMoves(contributions.flatMap { it.moves }, conflicts)
    // Move groups are kept only for paths that a surviving move starts from.
    val movedFrom = moves.mapTo(HashSet()) { it.from }
    /**
     * When several contributions give a group for one path, associate keeps the last one.
     */
    val moveGroups = contributions.flatMap { it.moveGroups.entries }.associate { it.key to it.value }.filterKeys { it in movedFrom }

    return PlanResult(
      edits = edits,
      moves = moves,
      conflicts = conflicts,
      sources = contributions.flatMap { it.sources }.distinct(),
      groups = contributions.flatMap { it.groups }.distinctBy { it.id },
      moveGroups = moveGroups,
      notes = contributions.flatMap { it.notes }.distinct(),
    )
  }

  /**
   * Sorts the changes by position and drops overlapping ones: duplicates and [Certainty.POSSIBLE]
   * changes yield, and any other overlap is reported as a conflict.
   */
  private fun resolveChanges(
    path: String,
    changes: List<Change>,
    conflicts: MutableList<Conflict>,
  ): List<Change> {
    // Equal ranges are ordered by certainty ordinal. Each change is compared only with the last
    // kept one.
    val sorted = changes.sortedWith(compareBy({ it.range.start }, { it.range.end }, { it.certainty.ordinal }))
    val kept = ArrayList<Change>(sorted.size)
    for (change in sorted) {
      val earlier = kept.lastOrNull()
      when {
        earlier == null || !earlier.range.overlaps(change.range) -> kept += change
        earlier.range == change.range && earlier.new == change.new -> Unit // the same edit, arrived twice
        change.certainty == Certainty.POSSIBLE -> Unit // a possible change never replaces an overlapping one
        // An overlapping change that is not POSSIBLE takes the place of a kept POSSIBLE one.
        earlier.certainty == Certainty.POSSIBLE -> kept[kept.lastIndex] = change
        else -> conflicts += Conflict(
          path,
          "Two changes to line ${change.range.startLine + 1} of $path disagree: " +
            "one writes `${earlier.new}`, the other `${change.new}`.",
        )
      }
    }
    return kept
  }

  private fun dedupeMoves(moves: List<FileMove>, conflicts: MutableList<Conflict>): List<FileMove> {
    val byFrom = LinkedHashMap<String, FileMove>()
    for (move in moves) {
      val previous = byFrom.putIfAbsent(move.from, move)
      if (previous != null && previous.to != move.to) {
        conflicts += Conflict(move.from, "${move.from} would be moved to both ${previous.to} and ${move.to}.")
      }
    }
    return byFrom.values.toList()
  }
}
