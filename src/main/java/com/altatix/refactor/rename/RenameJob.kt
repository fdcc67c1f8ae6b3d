/*
 * Holds one rename's inputs: project root, target symbol, old and new names, options and the bases
 * cache.
 */
package com.altatix.refactor.rename

import app.refactor.AsyncTextCache
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path

data class RenameJob(
    val root: Path,
    val target: SymbolTarget,
    val oldName: String,
    val newName: String,
    val options: RenameOptions,
    val bases: AsyncTextCache,
)
