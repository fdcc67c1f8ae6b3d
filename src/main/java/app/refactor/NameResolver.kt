package app.refactor

import com.altatix.refactor.flow.NameUse
import com.altatix.refactor.symbols.SymbolAt
import kotlinx.coroutines.CancellationException

/**
 * Works out a declared name's type: the one written at its declaration, else the server's hover text.
 *
 * @param context the parsed source the name is declared in
 * @param fileContext the open folder, with its texts and its symbol lookup
 * @param buffers the open files' unsaved texts, by path
 */
internal class NameResolver(
	private val context: ParsedSource,
	private val fileContext: FileScope,
	private val buffers: Map<String, String>,
) {
	/**
	 * Keyed by the use's start offset alone.
	 */
	private val cache = HashMap<Int, String?>()

	/**
	 * The type of the name declared at [use].
	 *
	 * @param use where the name is declared
	 * @return the type, or null when it cannot be worked out.
	 */
	suspend fun resolve(use: NameUse?): String? {
		use ?: return null
		val writtenType = context.grammar.getWrittenType(use.node, context.parsed)
		// Text from the grammar wins; a symbol lookup happens only when it gives none and the
		// grammar is typed.
		if (writtenType != null) return writtenType
		if (!context.grammar.typed) return null
		// A lookup that failed (null) is cached too.
		val hoverText = if (cache.containsKey(use.start)) {
			cache[use.start]
		} else {
			val range = context.lineTable.rangeOf(use.start, use.end)
			val symbolAt = SymbolAt(
				fileContext.path,
				context.path,
				context.content,
				range.startLine,
				range.startColumn,
				fileContext.treeRef,
				buffers,
			)
			// An exception from the engine counts as unresolved and is cached as null; a
			// cancellation is passed on.
			runCatching {
				fileContext.engine.getSymbolName(symbolAt)
			}.onFailure { if (it is CancellationException) throw it }.getOrNull()
				.also { cache[use.start] = it }
		}
		return hoverText?.let { context.grammar.declaredType(it, use.name) }
	}
}
