package com.altatix.refactor.plan

/** One text replacement.
 */
data class Change(
    /** The source range [new] replaces / [old] covers. */
    val range: TextRange,
    /** The original text. */
    val old: String,
    /** The replacement. */
    val new: String,
    val kind: ChangeKind,
    /** Confident (certain) vs. possible. */
    val certainty: Certainty,
    /** The producer emitting it. */
    val origin: Origin,
    val id: String = "",
    /** Grouping container; defaults to the built-in "usages". */
    val group: String = ChangeGroup.USAGES,
)
