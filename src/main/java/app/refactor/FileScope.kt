package app.refactor

import java.nio.file.Path

/**
 * Per-file data; NameResolver reads path, treeRef and engine.
 */
internal class FileScope(
	val path: Path,
	val treeRef: AsyncTextCache,
	val engine: SymbolLookup,
	val index: FileSymbolLoader,
)
