/*
 * Finds places in Python and JavaScript sources where a renamed member may be referenced by a
 * string or bare name, and offers them as possible edits. The accepts check gates the contributor
 * on the job's dynamic option and the path's config. The contribute flow resolves the symbol kind
 * and detects the target's language. It then text-searches same-language scoped files for the old
 * name and parses each hit. Finally it walks the syntax tree, and every found span becomes a
 * POSSIBLE change in one shared dynamic group.
 */
package app.refactor

import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.target.SymbolKind

/** Possible string references for dynamic languages. */
internal class DynamicReferenceContributor(
    private val symbols: ScopedFileCache,
    private val resolver: RenameService,
    private val configs: ValidatorRegistry,
) : RenameContributor {
    /**
     * True only when the job asks for dynamic references and the target path has a config whose
     * dynamic flag is true; a null config gives false.
     */
    override fun accepts(job: RenameJob): Boolean {
        if (job.options.dynamic) {
            val config = configs.forPath(job.target.path)
            return config?.dynamic == true
        }
        return false
    }

    override suspend fun contribute(job: RenameJob): Contribution {
        val symbol = resolver.describeSymbol(job)
        // Only methods, properties, fields and plain symbols are handled, so any other kind yields
        // an empty contribution.
        if (symbol.kind !in symbolKinds) {
            return Contribution.EMPTY
        }
        // A target whose extension is not one of the Python or JavaScript sets, such as a .ts
        // file, contributes nothing.
        val language = detectLanguage(job.target.path) ?: return Contribution.EMPTY

        // Candidate files are those in the same language as the target file
        val allSources = symbols.listScopedFiles(job)
        val candidates = allSources.filter {
            // Extensions are grouped by language, so a .pyi target also scans .py files and a .js
            // target scans .mjs and .jsx files.
            detectLanguage(it) == language
        }
        val bases = job.bases

        // Search the candidates for the old name, then look for dynamic references in each match
        val matches = ParallelSearch.searchFiles(candidates, job.oldName, bases).mapNotNull { path ->
            val file = bases.loadText(path)
            // Files the parser factory cannot handle are skipped rather than failing the whole
            // contribution.
            val parsed = ParsedFile.factory.create(path, file.text) ?: return@mapNotNull null
            val origin = Origin.Syntax(parsed.language.label)
            val found = findNameOffsets(parsed, job.oldName)
            // Each offset pair becomes a line-based range, and every edit carries the id of the
            // shared dynamic group.
            val edits = found.map {
                Change(
                    range = file.lines.rangeOf(it.first, it.second),
                    old = job.oldName,
                    new = job.newName,
                    kind = ChangeKind.DYNAMIC,
                    certainty = Certainty.POSSIBLE,
                    origin = origin,
                    group = dynamicGroup.id,
                )
            }
            // A file whose text contains the name but has no syntactic hit is dropped, so the map
            // holds only non-empty edit lists.
            if (edits.isNotEmpty()) path to edits else null
        }.toMap(HashMap())
        return Contribution(
            changes = matches,
            groups = if (matches.isNotEmpty()) listOf(dynamicGroup) else emptyList(),
        )
    }

    companion object {
        private val dynamicGroup = ChangeGroup("dynamic", GroupKind.DYNAMIC, "Dynamic references")
        private val symbolKinds = setOf(SymbolKind.METHOD, SymbolKind.PROPERTY, SymbolKind.FIELD, SymbolKind.SYMBOL)
        private val pythonExtensions = setOf("py", "pyi")
        private val javascriptExtensions = setOf("js", "jsx", "mjs", "cjs")
        private val pythonAttributeFunctions = setOf("getattr", "hasattr", "setattr", "delattr")

        /** Get the language of a [path]. */
        private fun detectLanguage(path: String): String? {
            // Takes the text after the last dot, lowercased: "a/B.PY" gives "python", while a path
            // with no dot gives an empty extension and null.
            return when (path.substringAfterLast('.', "").lowercase()) {
                in pythonExtensions -> "python"
                in javascriptExtensions -> "javascript"
                else -> null
            }
        }

        /** Find potential dynamic references of [name] in [file]. */
        fun findNameOffsets(file: ParsedFile, name: String): List<Pair<Int, Int>> {
            // Collects start and end offsets of nodes, in the order the tree is walked.
            val offsets = ArrayList<Pair<Int, Int>>()
            fun addIfNameMatches(node: SyntaxNode?) {
                if (node != null && file.textOf(node) == name) {
                    offsets.add(file.startOffset(node) to file.endOffset(node))
                }
            }
            // Only strings made of a single content part are checked
            fun addIfStringMatches(node: SyntaxNode?) {
                // Any node whose type contains "string" is examined, and other argument nodes are
                // ignored.
                if (node == null || !node.type.contains("string")) {
                    return
                }
                val children = node.children()
                val content = children.filter { it.type == "string_content" || it.type == "string_fragment" }
                val first = content.firstOrNull() ?: return
                // A string split into several content parts, as when interpolation breaks it up,
                // is skipped; a string with no content part already returned on the line above.
                if (content.size == 1) {
                    addIfNameMatches(first)
                }
            }
            for (node in file.root.descendants()) {
                when (node.type) {
                    "call" -> {
                        val function = node.field("function")?.let { file.textOf(it) }
                        // The whole callee text is compared, so getattr(obj, "name") matches but a
                        // qualified callee such as module.getattr does not.
                        if (function in pythonAttributeFunctions) {
                            val arguments = node.field("arguments")?.namedChildren()
                                ?.filterNot { it.isExtra }
                            // Takes the argument at index 1 after dropping punctuation and extra
                            // nodes. With fewer than two such arguments nothing is checked.
                            val name = arguments?.getOrNull(1)
                            if (name != null) {
                                addIfStringMatches(name)
                            }
                        }
                    }
                    // Object literal or dictionary keys
                    "pair" -> {
                        val key = node.field("key")
                        if (key != null) {
                            // String keys are checked by their content without the quotes; bare
                            // keys such as identifiers are compared as written.
                            if (key.type.contains("string")) {
                                addIfStringMatches(key)
                            } else {
                                addIfNameMatches(key)
                            }
                        }
                    }
                    // object.attribute
                    "attribute" ->
                        addIfNameMatches(node.field("attribute"))
                    // Python: dict(property_name=val)
                    "keyword_argument" ->
                        addIfNameMatches(node.field("name"))
                    // object["property_name"]
                    "subscript_expression" ->
                        addIfStringMatches(node.field("index"))
                    // object["key"], one or more subscripts
                    "subscript" -> {
                        val subscripts = node.fields("subscript")
                        for (sub in subscripts) {
                            addIfStringMatches(sub)
                        }
                    }
                    "assignment" -> {
                        val lhs = node.field("left")?.let { file.textOf(it) }
                        // Only an assignment whose left side is exactly __all__ is treated as an
                        // export list.
                        if (lhs == "__all__") {
                            val exports = node.field("right")?.children()
                            if (exports != null) {
                                // The right side's children include brackets and commas, which the
                                // string type check filters out.
                                for (s in exports) {
                                    addIfStringMatches(s)
                                }
                            }
                        }
                    }
                    "member_expression" ->
                        addIfNameMatches(node.field("property"))
                }
            }
            // Repeated spans are removed, and the stable sort by start offset returns the edits in
            // file order.
            return offsets.distinct().sortedBy { it.first }
        }
    }
}
