/*
 * Bundles a folder path with its text cache, symbol lookup and symbol loader, stored unchanged.
 */
package app.refactor

import java.nio.file.Path

class FileScope(
	folder: Path,
	text: AsyncTextCache,
	names: SymbolLookup,
	read: FileSymbolLoader,
) {
	val path: Path = folder
	val treeRef: AsyncTextCache = text
	val engine: SymbolLookup = names
	val index: FileSymbolLoader = read
}
