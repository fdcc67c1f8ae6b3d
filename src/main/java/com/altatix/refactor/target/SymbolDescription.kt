/*
 * Pairs a symbol's kind with its fully qualified name.
 */
package com.altatix.refactor.target

data class SymbolDescription(
    val kind: SymbolKind,
    val qualifiedName: String,
)
