/*
 * Proposes names for refactorings: suggestNames reads a name off an expression or its literal
 * kind, and candidateNames builds them from a single parameter or a preferred name. Both pass
 * candidates through convertCase for the grammar's casing, then uniqueName, which appends a number
 * when a name is already used in the parsed tree.
 */
package app.refactor

internal object NameSuggester {

	/**
	 * Zero-width split point between a lowercase letter or digit and an uppercase letter:
	 * "parseURL" splits into parse and URL, while "HTTPServer" has no such point and stays one
	 * word.
	 */
	private val camelBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])")

	fun suggestNames(
		node: SyntaxNode,
		source: ParsedSource,
	): List<String> {
		val grammar = source.grammar
		val candidates = mutableListOf<String>()

		val nodeText = source.textOf(node)
		// For a call, the name is read from the callee, so identifiers in the arguments are not
		// used.
		val scope = if (grammar.isCallExpression(node)) grammar.calleeOf(node) ?: node else node

		val identifier = findIdentifier(scope, source)
		if (identifier != null) {
			// The prefixes get, is and to are removed in that order, and the rest is kept only if
			// it starts uppercase: "getUserName" gives "UserName", but "get_user" gives "_user",
			// which is rejected, so "user" comes from the get_ removal.
			val derived = identifier
				.removePrefix("get")
				.removePrefix("is")
				.removePrefix("to")
				.let { name -> if (name.isNotEmpty() && name[0].isUpperCase()) name else null }
				?: identifier.removePrefix("get_")
			candidates.add(derived)
			if (derived != identifier) candidates.add(identifier)
		} else if (
			node.kind().contains("string") ||
			nodeText.startsWith("\"") ||
			nodeText.startsWith("'")
		) {
			candidates.add("text")
		} else if (
			node.kind().contains("integer") ||
			node.kind().contains("number") ||
			node.kind().contains("float")
		) {
			candidates.add("value")
		} else if (
			node.kind().contains("comparison") ||
			node.kind().contains("boolean") ||
			nodeText.contains("==") ||
			nodeText.contains("&&")
		) {
			candidates.add("condition")
		}

		// Added for every node, so at least one candidate remains; a duplicate "value" from the
		// number branch is removed by distinct.
		candidates.add("value")

		// The filter drops names that do not start with a letter or underscore.
		return candidates
			.map { convertCase(name = it, grammar = grammar) }
			.filter { it.isNotEmpty() && isIdentifierStart(grammar, it) }
			.distinct()
			.map { uniqueName(name = it, source = source) }
			.distinct()
			.take(4)
	}

	fun candidateNames(
		names: List<String>,
		preferred: String?,
		source: ParsedSource,
	): List<String> {
		val candidates = mutableListOf<String>()
		// Only exactly one parameter name adds a candidate: "items" gives "computeItems".
		names.singleOrNull()?.let { parameter ->
			val capped = if (parameter.isNotEmpty()) {
				parameter[0].uppercaseChar() + parameter.substring(1)
			} else {
				parameter
			}
			candidates.add("compute$capped")
		}
		if (preferred != null) candidates.add(preferred)
		candidates.add("extracted")
		return candidates
			.map { convertCase(name = it, grammar = source.grammar) }
			.distinct()
			.map { uniqueName(name = it, source = source) }
	}

	fun uniqueName(name: String, source: ParsedSource): String {
		// Recollected on every call, over the whole tree from its root.
		val used = NameUseFinder.collectUses(
			parsed = source.parsed,
			root = source.parsed.root,
			language = source.grammar,
		)
			.mapTo(HashSet()) { it.name }
		if (name !in used) return name
		// "value" and "value2" taken gives "value3".
		var counter = 2
		while ("$name$counter" in used) counter++
		return "$name$counter"
	}

	private fun findIdentifier(node: SyntaxNode, source: ParsedSource): String? {
		val leaves = mutableListOf<SyntaxNode>()
		val stack = ArrayDeque<SyntaxNode>()
		// Children are pushed in reverse, so leaves come out left to right.
		stack.addLast(node)
		while (stack.isNotEmpty()) {
			val current = stack.removeLast()
			if (current.children().isEmpty()) {
				leaves.add(current)
			} else {
				for (child in current.children().reversed()) {
					stack.addLast(child)
				}
			}
		}
		// The rightmost such leaf wins.
		val leaf = leaves.lastOrNull {
			it.kind().contains("identifier") && !it.kind().contains("type")
		} ?: return null
		val leafText = source.textOf(leaf)
		return leafText.takeIf { it.isNotEmpty() && it[0].isLetter() }
	}

	fun convertCase(name: String, grammar: LanguageSupport): String {
		// Splits on underscores and lower-to-upper boundaries: "userName" gives user and name,
		// joined as "user_name" when usesSnakeCase is true, else "userName".
		val words = name.split('_')
			.filter { it.isNotEmpty() }
			.flatMap { it.split(camelBoundary) }
			.map { it.lowercase() }
		// A name made only of underscores, such as "__", is returned as is.
		if (words.isEmpty()) return name
		return if (grammar.usesSnakeCase()) {
			words.joinToString("_")
		} else {
			words.first() + words.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
		}
	}

	private fun isIdentifierStart(
		@Suppress("UNUSED_PARAMETER") grammar: LanguageSupport,
		name: String,
	): Boolean = name.first().isLetter() || name.first() == '_'
}
