package com.altatix.refactor.plan

import com.altatix.codewriter.FileMove

/** What one refactorer produced. */
data class Contribution(
  /** Path -> changes on that file. */
  val changes: Map<String, List<Change>> = emptyMap(),
  /** Planned file moves. */
  val moves: List<FileMove> = emptyList(),
  /** Files born out of this work. */
  val created: Set<String> = emptySet(),
  /** Files removed by this work. */
  val deleted: Set<String> = emptySet(),
  val conflicts: List<Conflict> = emptyList(),
  val sources: List<String> = emptyList(),
  /** Groups this contribution's edits belong to — see [ChangeGroup]. */
  val groups: List<ChangeGroup> = emptyList(),
  /** Claims on *moves* rather than edits, as `oldPath -> group id`. */
  val moveGroups: Map<String, String> = emptyMap(),
  /** Free-text findings. */
  val notes: List<String> = emptyList(),
) {
  /**
   * Retag this contribution's edits and moves as belonging to [group].
   */
  fun inGroup(group: ChangeGroup) = copy(
    changes = changes.mapValues { (_, cs) -> cs.map { it.copy(group = group.id) } },
    groups = listOf(group),
    moveGroups = moves.associate { it.from to group.id },
  )

  /**
   * This contribution with its changes limited to the files [keep] approves.
   */
  fun within(keep: (String) -> Boolean) = copy(changes = changes.filterKeys(keep))

  companion object {
    // Every field is left at its empty default. inGroup and within return copies, so using this
    // shared instance never changes it. Calling inGroup on it still yields a one-entry groups list
    // with no changes or moves.
    val EMPTY = Contribution()
  }
}
