/*
 * Computes the span to delete for a node: whole lines when it stands alone on its line, or the
 * node plus one adjacent comma. Ranges are half-open, built with until.
 */
package app.refactor

/**
 * ノードを削除するときに消す範囲を計算するクラス。
 */
object RemovalRanges {

	/**
	 * ノードを削除する範囲を返す。行内にノード以外の可視のテキストがなければ行ごと消す範囲にする。
	 *
	 * 直前の行で終わるコメントや属性の兄弟ノードがあれば、その行の先頭まで範囲を広げる。
	 * 範囲の直前が空行かファイル先頭で、直後の行が空行なら、その1行も範囲に含める。
	 *
	 * @param node 削除対象のノード
	 * @param source パースしたソースの情報
	 * @return 削除する範囲
	 */
	fun blankLineRange(node: SyntaxNode, source: ParsedSource): IntRange {
		val content = source.content
		val start = source.startOffset(node)
		val end = source.endOffset(node)
		val lineBegin = IndentKit.lineStart(content, start)
		val lineFin = IndentKit.lineEnd(content, end)
		val lineSlice = content.substring(lineBegin, start)
		// True only when the line holds nothing before the node and only blanks or a single ";"
		// after it; otherwise just the node's own span is removed.
		val followsBlank = lineSlice.isBlank() && run {
			val tail = content.substring(end, lineFin).trim()
			tail.isEmpty() || tail == ";"
		}
		if (!followsBlank) return start until end

		var removeBegin = lineBegin
		// Previous sibling in the parent's child list; for a first child getOrNull(-1) gives null
		// and nothing is extended.
		var sibling = node.parent()?.children()?.let { siblings ->
			siblings.getOrNull(siblings.indexOf(node) - 1)
		}
		// Comments and attributes ending on the line just before removeBegin are taken too,
		// walking backwards.
		while (
			sibling != null &&
			(sibling.isTrivia() || sibling.type == "attribute_item") &&
			IndentKit.lineEnd(content, source.endOffset(sibling)) + 1 == removeBegin
		) {
			removeBegin = IndentKit.lineStart(content, source.startOffset(sibling))
			sibling = sibling.parent()?.children()?.let { siblings ->
				siblings.getOrNull(siblings.indexOf(sibling) - 1)
			}
		}

		// Includes the line's newline, capped so a last line without one stays in bounds.
		var removeFin = (lineFin + 1).coerceAtMost(content.length)
		// True when the line above removeBegin is empty; with a blank line above and below the
		// removed lines, the one below is also taken, leaving a single blank line.
		val prevBlank = removeBegin >= 2 && content[removeBegin - 1] == '\n' &&
			content[removeBegin - 2] == '\n'
		val tailEnd = IndentKit.lineEnd(content, removeFin)
		if ((prevBlank || removeBegin == 0) && removeFin < content.length &&
			content.substring(removeFin, tailEnd).isBlank()
		) {
			removeFin = (tailEnd + 1).coerceAtMost(content.length)
		}
		return removeBegin until removeFin
	}

	/**
	 * ノードと、隣接するカンマおよびその周りの空白を含む範囲を返す。
	 *
	 * @param node 削除対象のノード
	 * @param source パースしたソースの情報
	 * @return 削除する範囲
	 */
	fun separatorRange(node: SyntaxNode, source: ParsedSource): IntRange {
		val content = source.content
		val start = source.startOffset(node)
		val end = source.endOffset(node)
		var after = end
		// Only spaces are skipped, not tabs or newlines. In "a, b", removing a takes "a, " and
		// leaves "b".
		while (after < content.length && content[after] == ' ') after++
		if (after < content.length && content[after] == ',') {
			after++
			while (after < content.length && content[after] == ' ') after++
			return start until after
		}
		// With no comma after, a comma before is taken: removing b from "a, b" takes ", b" and
		// leaves "a".
		var before = start
		while (before > 0 && content[before - 1] == ' ') before--
		if (before > 0 && content[before - 1] == ',') {
			return before - 1 until end
		}
		return start until end
	}
}
