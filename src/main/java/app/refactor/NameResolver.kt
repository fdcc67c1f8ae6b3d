package app.refactor

import com.altatix.refactor.flow.NameUse
import com.altatix.refactor.symbols.SymbolAt
import kotlinx.coroutines.CancellationException

/**
 * 変数の使用からシンボル名を解決する補助クラス。
 *
 * @param context ソースの情報
 * @param fileContext ファイルの情報
 * @param renames 変更する名前を集めたもの
 */
internal class NameResolver(
	private val context: ParsedSource,
	private val fileContext: FileScope,
	private val renames: Map<String, String>,
) {
	/**
	 * Keyed by the use's start offset alone.
	 */
	private val cache = HashMap<Int, String?>()

	/**
	 * 変数の使用からシンボル名を解決する。
	 *
	 * @param use 名前が使われている場所
	 * @return シンボル名。解決できないときは null。
	 */
	suspend fun resolve(use: NameUse?): String? {
		use ?: return null
		val snippet = context.grammar.getWrittenType(use.node, context.parsed)
		// Text from the grammar wins; a symbol lookup happens only when it gives none and the
		// grammar is typed.
		if (snippet != null) return snippet
		if (!context.grammar.typed) return null
		// 解決に失敗した結果 (null) もキャッシュする
		val symbol = if (cache.containsKey(use.start)) {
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
				renames,
			)
			// An exception from the engine counts as unresolved and is cached as null; a
			// cancellation is passed on.
			runCatching {
				fileContext.engine.getSymbolName(symbolAt)
			}.onFailure { if (it is CancellationException) throw it }.getOrNull()
				.also { cache[use.start] = it }
		}
		return symbol?.let { context.grammar.declaredType(it, use.name) }
	}
}
