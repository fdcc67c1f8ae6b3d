/*
 * Pins one line and column in a file's text under a root, carrying a text cache and optional
 * string buffers.
 */
package com.altatix.refactor.symbols

import app.refactor.AsyncTextCache
import java.nio.file.Path

data class SymbolAt(
    val root: Path,
    val path: String,
    val text: String,
    val line: Int,
    val column: Int,
    val bases: AsyncTextCache,
    val buffers: Map<String, String> = emptyMap(),
)
