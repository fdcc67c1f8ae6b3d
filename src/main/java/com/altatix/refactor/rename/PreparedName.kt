package com.altatix.refactor.rename

import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.target.SymbolDescription

/** A symbol's current name, its range, and its occurrences. */
data class PreparedName(
    val name: String,
    val range: TextRange,
    val occurrences: List<TextRange>,
    val server: String,
    val description: SymbolDescription,
    val dynamic: Boolean = false,
)
