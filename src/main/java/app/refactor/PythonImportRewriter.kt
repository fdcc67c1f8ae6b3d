/*
 * Rewrites Python imports when a top-level symbol moves from one module file to another, as the
 * LanguageStyle used for moves. rewriteImports first finds the directory that users' absolute
 * imports are rooted at. It then repoints every user's `from source import name` at the target,
 * splitting the name out of imports that list several. Finally it queues what the target needs
 * from the source's imports and guards, the imports between the two modules, and `__all__`
 * updates. Edits go into state.sourceChanges and new lines into targetImports or sourceImports, so
 * nothing is written here; anything left alone is reported in state.warnings.
 */
package app.refactor

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.ChangeKind

/**
 * Never blocks a move and gives new target files no header; all the work is in rewriteImports.
 */
class PythonImportRewriter : LanguageStyle {

    override fun blockedReason(state: MoveState): String? = null

    override fun newFileHeader(state: MoveState): String = ""

    override fun rewriteImports(state: MoveState) {
        // A null root means no user imports the source module absolutely. In that case baseDir is
        // empty, module names are built from the full paths, and relative spelling stays possible.
        val rawBaseDir = findSourceDirectory(state)
        val baseDir = rawBaseDir ?: ""
        // For example, src/pkg/util.py with base src/ gives pkg.util.
        val fromModule = toModuleName(state.sourceContext.path, baseDir)
        val toModule = toModuleName(state.targetPath, baseDir)
        // Set once any user's relative import of the source is kept relative; it also makes the
        // imports between source and target relative.
        var anyRelative = false

        for (user in state.users) {
            // The source's own imports are handled by rewriteImportStatements and the cross-import
            // step below, not here.
            if (user.file.path == state.sourceContext.path) continue
            // Inserted import lines reuse the user file's own line ending, so a "\r\n" file stays
            // consistent.
            val lineTerminator = if ("\r\n" in user.file.content) "\r\n" else "\n"
            // Walks all descendants, so imports nested in functions or guards are rewritten as
            // well as top-level ones.
            val sourceFromImports = user.file.fromImportsWithModule()
            for ((statement, module) in sourceFromImports) {
                // Resolving the module first lets both relative and absolute spellings of the
                // source module match.
                if (resolveRelativeModule(module, user.file.path, baseDir) != fromModule) continue
                // All name children of the statement; their count decides below between editing
                // the module text and splitting the line.
                val names = statement.fields("name")
                // Names are compared by the leaf of the imported path, ignoring any alias.
                val moved = names.firstOrNull {
                    it.moduleLeafName(user.file) == state.symbolName
                } ?: continue

                // When the user file is the target itself, the import would point at its own file,
                // so it is dropped instead of rewritten.
                val userIsTarget = user.file.path == state.targetPath
                // The relative form is used only when no absolute root was found and this import
                // was itself relative. Otherwise the absolute target module is written.
                val relativeImport = rawBaseDir == null && module.startsWith(".")
                anyRelative = anyRelative || relativeImport
                // Otherwise the absolute name, for example pkg.moved for src/pkg/moved.py with
                // base src/.
                val moduleText = if (relativeImport) relativeImportPath(user.file.path, state.targetPath) else toModule
                if (userIsTarget) {
                    // Only removes: nothing is re-added, since the name now lives in this file.
                    replaceImportLine(state, user, statement, moved, names.size)
                    // This code renames no uses of an alias, so they are reported instead.
                    moved.field("alias")?.let { user.file.textOf(it) }?.let { alias ->
                        state.warnings.add(
                            "${user.file.path} imported `${state.symbolName}` as " +
                                "`$alias`; " +
                                "its uses of `$alias` are left as they are.",
                        )
                    }
                    continue
                }
                // With a single name only the module text changes, so the name, its alias and any
                // parentheses stay untouched.
                if (names.size == 1) {
                    // A statement without a module_name node is left unchanged.
                    val moduleNode = statement.field("module_name") ?: continue
                    // Replaces only the module span. For example, `from .util import f as g`
                    // becomes `from pkg.moved import f as g`.
                    state.sourceChanges.addEdit(
                        user.file.path,
                        user.base,
                        user.file.startOffset(moduleNode),
                        user.file.endOffset(moduleNode),
                        moduleText,
                        ChangeKind.IMPORT,
                    )
                } else {
                    // Removes the moved name with its separator from the list, then re-imports it
                    // in a new statement.
                    replaceImportLine(state, user, statement, moved, names.size)
                    // Re-import the moved name on its own line below the statement, keeping the statement's indent.
                    val content = user.file.content
                    // Searching for '\n' also finds the end of a "\r\n" pair. When the statement
                    // ends the file without a newline, one is written before the new line.
                    val lineBreak = content.indexOf('\n', user.file.endOffset(statement))
                    // Inserting after the newline places the new statement on the line directly
                    // after the old one.
                    val insertOffset = if (lineBreak < 0) content.length else lineBreak + 1
                    val leading = content.substring(
                        IndentKit.lineStart(content, user.file.startOffset(statement)),
                        user.file.startOffset(statement),
                    )
                    // If code precedes the statement on its line, no indent is copied.
                    val indent = leading.takeIf { it.isBlank() } ?: ""
                    // The name's full text is reused, so an alias such as `f as g` stays.
                    state.sourceChanges.insertAt(
                        user.file.path,
                        user.base,
                        insertOffset,
                        (if (lineBreak < 0) lineTerminator else "") + indent +
                            "from $moduleText import ${user.file.textOf(moved)}" + lineTerminator,
                        ChangeKind.IMPORT,
                    )
                }
            }
            // Uses written as `module.name` are not rewritten, only reported.
            if (user.names.any { it.parent?.type == "attribute" }) {
                // One warning per user file, however many such uses it has.
                state.warnings.add(
                    "${user.file.path} reaches `${state.symbolName}` through its module " +
                        "(`module.${state.symbolName}`); that is left as it is.",
                )
            }
        }

        // The source's own from-imports count too, nested ones included: a source that already
        // imports relatively gets relative cross imports.
        val sourceFromImports = state.sourceContext.fromImportsWithModule()
        // Relative spelling is possible only with no absolute root.
        val relative = rawBaseDir == null && (
            anyRelative || sourceFromImports.any { (_, module) -> module.startsWith(".") })
        // Each path is computed from the package of the file that will hold the line. The source
        // is seen from the target, and the target from the source.
        val sourceImportModule = if (relative) relativeImportPath(state.targetPath, state.sourceContext.path) else fromModule
        val targetImportModule = if (relative) relativeImportPath(state.sourceContext.path, state.targetPath) else toModule
        // Runs before the sibling import is added, so the carried imports come first in
        // targetImports.
        rewriteImportStatements(state, baseDir, relative)
        if (state.siblingNames.isNotEmpty()) {
            // The target imports the siblingNames back from the source in one statement, for
            // example `from pkg.util import a, b`.
            state.targetImports.add("from $sourceImportModule import ${state.siblingNames.joinToString(", ")}")
        }
        // The source imports the moved symbol back from the target only while it still uses it.
        if (state.usedInSource) state.sourceImports.add("from $targetImportModule import ${state.symbolName}")
        // Runs after the imports: the source loses its `__all__` entry only when it no longer uses
        // the symbol, and the target gains one.
        updateAllExports(state)
        // Both directions present means the two modules import each other at load time.
        if (state.usedInSource && state.siblingNames.isNotEmpty()) {
            state.warnings.add(
                "${state.sourceContext.path} and ${state.targetPath} now import each other when " +
                    "they load (`${state.symbolName}` one way, ${state.siblingNames.joinToString(", ") { "`$it`" }} " +
                    "the other): Python stops with an ImportError whichever loads first. Move those " +
                    "too, or import inside the function that uses them.",
            )
        }
    }

    private fun replaceImportLine(
        state: MoveState,
        user: MoveUser,
        statement: SyntaxNode,
        name: SyntaxNode,
        listVersion: Int,
    ) {
        // listVersion is the number of names in the statement; 1 means the whole statement goes.
        val parent = statement.parent
        // A lone statement in a block is replaced by `pass` so the block stays valid.
        val onlyStatement = listVersion == 1 &&
            parent?.type == "block" &&
            parent?.namedChildren?.count { !it.isComment } == 1
        // A lone statement is cut to its own span, so the block's indentation stays in front of
        // `pass`. Otherwise a single-name statement loses its whole line, and in a list only the
        // name with its separator goes.
        val deletion = when {
            // `until` gives an exclusive end, so adding 1 to deletion.last below yields the
            // statement's end offset again.
            onlyStatement -> user.file.startOffset(statement) until user.file.endOffset(statement)
            // Both helpers give IntRanges whose last index is inclusive, converted the same way.
            listVersion == 1 -> RemovalRanges.blankLineRange(statement, user.file)
            else -> RemovalRanges.separatorRange(name, user.file)
        }
        // With `pass`, a guard such as `if X:` whose only line was the import stays valid Python.
        state.sourceChanges.addEdit(
            user.file.path,
            user.base,
            deletion.first,
            deletion.last + 1,
            if (onlyStatement) "pass" else "",
            ChangeKind.IMPORT,
        )
    }

    /**
     * Decides which of the source's top-level imports the target needs: those that bind a needed
     * name, plus whole if/try guards around them.
     */
    private fun rewriteImportStatements(state: MoveState, baseDir: String, relative: Boolean) {
        val source = state.sourceContext
        // Names the target needs; an import that binds any of them is carried.
        val taken = state.sharedNames
        // Only direct children of the module count, so imports inside functions or classes are
        // never carried.
        val statements = source.parsed.rootNode.namedChildren.filter {
            it.type == "if_statement" || it.type == "try_statement"
        }
        // Only top-level if/try guards made of simple statements that import at least one shared
        // name are carried.
        val guardBlocks = statements
            .filter { statement ->
                hasOnlySimpleStatements(statement) &&
                    statement.descendantNodes().any { it.isImportStatement() }
            }
            .filter { guard ->
                guard.descendantNodes().filter { it.isImportStatement() }.any { statement ->
                    statement.importedNames(source).any(taken::contains)
                }
            }
        // Besides the shared names, every bare identifier inside a kept guard counts as guarded.
        // Names bound in its fallback branch therefore follow the guard's imports.
        val guardedNames = taken + guardBlocks.flatMap { guard ->
            guard.descendantNodes()
                .filter { it.isPlainImportedName() }
                .map { source.textOf(it) }
                .toList()
        }
        // Walks the top level in order, so the carried lines keep the source's order.
        for (statement in source.parsed.rootNode.namedChildren) {
            when (statement.type) {
                "if_statement", "try_statement" -> {
                    // Guards that failed the filters above are skipped entirely.
                    if (statement !in guardBlocks) continue
                    val importLines = statement.descendantNodes()
                        .filter { it.isImportStatement() }
                        .map { source.textOf(it) }
                        .toList()
                    // Built for each guard from the target's current text; with no target file it
                    // is empty, so every kept guard is carried.
                    val targetLines = state.targetContext?.content?.lines()?.map(String::trim).orEmpty().toSet()
                    // The guard is recorded unless every import line in it already appears,
                    // trimmed, as a line of the target.
                    if (importLines.any { it.trim() !in targetLines }) {
                        // The guard is carried whole through render, with its relative module
                        // names resolved.
                        state.targetImports.add(render(statement, state, baseDir, relative))
                    }
                    continue
                }
                "import_statement" -> {
                    // For `import a.b as c` the local name is c, and for `import a.b` it is a.
                    val anyMoved = statement.fields("name").any {
                        it.importedLocalName(source) in guardedNames
                    }
                    // The whole statement is copied, including any names the target does not need.
                    if (anyMoved) state.targetImports.add(source.textOf(statement))
                    continue
                }
                "import_from_statement" -> {
                    // Names are matched by leaf name but kept with their full text, alias
                    // included.
                    val left = statement.fields("name")
                        .map { it.moduleLeafName(source) to source.textOf(it) }
                        .filter { (name) -> name in guardedNames }
                        .map { (_, text) -> text }
                    // A from-import without module_name is skipped even when names matched.
                    val module = statement.field("module_name") ?: continue
                    val resolvedModule = resolveRelativeImport(source.textOf(module), state, baseDir, relative)
                    if (left.isNotEmpty()) {
                        // For example, `from os import path, sep` with only path needed adds `from
                        // os import path`.
                        state.targetImports.add("from $resolvedModule import ${left.joinToString(", ")}")
                    }
                    continue
                }
                "future_import_statement" -> {
                    // `__future__` imports are carried only when no target file exists yet.
                    if (state.targetContext == null) state.targetImports.add(source.textOf(statement))
                    continue
                }
            }
        }
    }

    /**
     * Returns the guard's text with each relative from-import module replaced as
     * resolveRelativeImport gives it; absolute modules and plain imports stay as written.
     */
    private fun render(statement: SyntaxNode, state: MoveState, baseDir: String, relative: Boolean): String {
        val source = state.sourceContext
        val statementStart = source.startOffset(statement)
        val result = StringBuilder(source.textOf(statement))
        // Replace from the end so earlier offsets stay valid.
        for (moduleNode in statement.descendantNodes()
            .filter { it.isFromImport() }
            .mapNotNull { it.field("module_name") }
            .filter { source.textOf(it).startsWith(".") }
            .toList()
            .sortedByDescending { source.startOffset(it) }
        ) {
            // Offsets are relative to the statement's start because the builder holds only the
            // statement's text.
            result.replace(
                source.startOffset(moduleNode) - statementStart,
                source.endOffset(moduleNode) - statementStart,
                resolveRelativeImport(source.textOf(moduleNode), state, baseDir, relative),
            )
        }
        return result.toString()
    }

    private fun resolveRelativeImport(
        module: String, state: MoveState, baseDir: String, relative: Boolean,
    ): String {
        // Absolute module names pass through unchanged.
        if (!module.startsWith(".")) return module
        // With an absolute root, the name becomes absolute. For example, `.helpers` in
        // src/pkg/util.py with base src/ gives pkg.helpers.
        if (!relative) return resolveRelativeModule(module, state.sourceContext.path, baseDir)
        // In a/b/c.py, "..x" climbs one directory to a and names a/x.py. A bare "." names
        // a/b/__init__.py. The result is re-expressed relative to the target file.
        val dots = module.takeWhile { it == '.' }
        var directory = PathUtils.parentPath(state.sourceContext.path)
        repeat(dots.length - 1) { directory = PathUtils.parentPath(directory) }
        val minus = module.drop(dots.length).replace('.', '/')
        val resolvedPath = if (minus.isEmpty()) "$directory/__init__.py" else "$directory/$minus.py"
        return relativeImportPath(state.targetPath, resolvedPath)
    }

    private fun updateAllExports(state: MoveState) {
        // The entry is removed only when the source no longer uses the symbol; every matching
        // string element goes.
        if (!state.usedInSource) {
            val list = state.sourceContext.findAllAssignmentValue()
            if (list != null) for (element in list.namedChildren) {
                // Only plain string elements equal to the symbol match; f-strings and split
                // strings give null and are kept.
                if (element.stringLiteralValue(state.sourceContext) != state.symbolName) continue
                val content = state.sourceContext.content
                val range = RemovalRanges.separatorRange(element, state.sourceContext)
                val lineStart = IndentKit.lineStart(content, range.first)
                val lineEnd = IndentKit.lineEnd(content, range.last + 1)
                // An element is alone when only whitespace lies before it on its line and after
                // its separator range up to the line end.
                val alone = content.substring(lineStart, range.first).isBlank() &&
                    content.substring(range.last + 1, lineEnd).isBlank() &&
                    lineEnd < content.length
                // An element alone on its line takes the whole line with it. The check lineEnd <
                // content.length keeps that inclusive end inside the text.
                val removal = if (alone) lineStart..lineEnd else range
                state.sourceChanges.addEdit(
                    state.sourceContext.path,
                    state.sourceText,
                    removal.first,
                    removal.last + 1,
                    "",
                    ChangeKind.IMPORT,
                )
            }
        }
        // The name is added only when a target file exists and already has a top-level `__all__`
        // list or tuple.
        val target = state.targetContext ?: return
        val list = target.findAllAssignmentValue() ?: return
        // Non-string elements play no part in choosing the quote or the insertion point.
        val elements = list.namedChildren.filter { it.stringLiteralValue(target) != null }
        // A symbol already exported is not added twice.
        if (elements.any { it.stringLiteralValue(target) == state.symbolName }) return
        // The quote follows the first element. For an empty list, '"' is used and the name goes
        // right after the opening bracket.
        val quote = elements.firstOrNull()?.let { target.textOf(it).first() } ?: '"'
        val last = elements.lastOrNull()
        // For example, `["a"]` becomes `["a", "f"]`, and `[]` becomes `["f"]`.
        val offset = if (last != null) target.endOffset(last) else target.startOffset(list) + 1
        state.sourceChanges.insertAt(
            state.targetPath,
            state.targetText,
            offset,
            (if (last != null) ", " else "") + "$quote${state.symbolName}$quote",
            ChangeKind.IMPORT,
        )
    }

    // True when every block below the node holds only comments, imports, `pass` or nested guards of the same kind.
    private fun hasOnlySimpleStatements(node: SyntaxNode): Boolean =
        node.descendantNodes().filter { it.type == "block" }.all { block ->
            block.namedChildren.all { child ->
                child.isComment || child.type in simpleStatementTypes ||
                    (child.type == "if_statement" || child.type == "try_statement") &&
                    hasOnlySimpleStatements(child)
            }
        }

    /**
     * Resolves a relative module against sourcePath's directory into an absolute dotted name under
     * baseDir.
     */
    private fun resolveRelativeModule(module: String, sourcePath: String, baseDir: String): String {
        if (!module.startsWith(".")) return module
        val dots = module.takeWhile { it == '.' }
        var directory = PathUtils.parentPath(sourcePath)
        repeat(dots.length - 1) { directory = PathUtils.parentPath(directory) }
        val minus = module.drop(dots.length).replace('.', '/')
        // A bare "." names the package's own __init__.py.
        val path = if (minus.isEmpty()) "$directory/__init__.py" else "$directory/$minus.py"
        // When directory is empty, the built path begins with '/', which is trimmed before the
        // base is removed.
        return toModuleName(path.trimStart('/'), baseDir)
    }

    // Dotted relative module path that leads from the package of fromPath to toPath.
    private fun relativeImportPath(fromPath: String, toPath: String): String {
        val fromDir = PathUtils.parentPath(fromPath).split('/').filter { it.isNotEmpty() }
        // Dropping `__init__` addresses a package's init file by its directory.
        val toParts = toPath
            .removeSuffix(".py")
            .removeSuffix("__init__")
            .trimEnd('/')
            .split('/')
            .filter { it.isNotEmpty() }
        var common = 0
        while (common < fromDir.size && common < toParts.size && fromDir[common] == toParts[common]) {
            common++
        }
        // One dot stands for fromPath's own package, and each extra dot climbs one directory. From
        // a/b/c.py to a/d/e.py the common prefix is 1, giving "..d.e". From a/b/c.py to
        // a/b/__init__.py the result is ".".
        val dots = ".".repeat(1 + (fromDir.size - common))
        // A target in fromPath's own directory gets a single dot. For example, a/b/c.py to
        // a/b/x.py gives .x.
        return dots + toParts.drop(common).joinToString(".")
    }

    /**
     * The names a statement binds: for plain imports the local name, for from-imports the alias
     * when there is one, else the leaf name.
     */
    private fun SyntaxNode.importedNames(source: ParsedSource): List<String> = fields("name").map {
        if (type == "import_statement") it.importedLocalName(source)
        else it.field("alias")?.let(source::textOf) ?: it.moduleLeafName(source)
    }

    /**
     * Reads the name field when there is one, so an aliased import yields its original name. For
     * example, `a.b.c` gives c.
     */
    private fun SyntaxNode.moduleLeafName(source: ParsedSource): String =
        (field("name") ?: this).let(source::textOf).substringAfterLast('.')

    private fun SyntaxNode.importedLocalName(source: ParsedSource): String {
        field("alias")?.let { return source.textOf(it) }
        val nm = field("name") ?: this
        // `import a.b` binds `a`, so the first identifier is the local name unless an alias is
        // given.
        return nm.namedChildren.firstOrNull { it.type == "identifier" }
            ?.let(source::textOf) ?: source.textOf(this)
    }

    private fun SyntaxNode.isImportStatement(): Boolean =
        type == "import_statement" || type == "import_from_statement"

    /**
     * Identifiers directly under dotted_name or aliased_import are excluded, so import lists
     * contribute nothing. What remains are bare identifiers elsewhere in a guard, such as a
     * fallback assignment's target.
     */
    private fun SyntaxNode.isPlainImportedName(): Boolean =
        type == "identifier" && parent?.type != "dotted_name" && parent?.type != "aliased_import"

    private fun SyntaxNode.stringLiteralValue(source: ParsedSource): String? {
        if (type != "string") return null
        val contents = namedChildren.filter { it.type == "string_content" }
        // F-strings and strings split into several content parts return null, while an empty
        // literal yields "".
        if (namedChildren.any { it.type == "interpolation" } || contents.size > 1) return null
        return contents.singleOrNull()?.let(source::textOf) ?: ""
    }

    /**
     * Finds the first top-level `__all__ = ...` assignment. None found, or a value that is not a
     * list or tuple literal, gives null.
     */
    private fun ParsedSource.findAllAssignmentValue(): SyntaxNode? {
        val assignment = parsed.rootNode.namedChildren
            .asSequence()
            .map { it.expressionStatementChild() }
            .firstOrNull { it.type == "assignment" && it.field("left")?.let { left -> textOf(left) } == "__all__" }
            ?: return null
        val right = assignment.field("right") ?: return null
        return right.takeIf { it.type == "list" || it.type == "tuple" }
    }

    private fun SyntaxNode.isFromImport(): Boolean = type == "import_from_statement"

    /**
     * Top-level assignments sit inside expression_statement nodes, so their first child is
     * inspected; other nodes are returned as they are.
     */
    private fun SyntaxNode.expressionStatementChild(): SyntaxNode =
        (if (type == "expression_statement") namedChildren.firstOrNull() else null) ?: this

    private fun ParsedSource.fromImportsWithModule(): List<Pair<SyntaxNode, String>> =
        parsed.rootNode.descendantNodes().filter { it.isFromImport() }
            .mapNotNull { it.toModulePair(this) }
            .toList()

    /**
     * From-imports without a module_name field are dropped.
     */
    private fun SyntaxNode.toModulePair(source: ParsedSource): Pair<SyntaxNode, String>? =
        field("module_name")?.let { Pair(this, source.textOf(it)) }

    // Directory that the users' absolute imports of the source module are rooted at, or null if none is found.
    private fun findSourceDirectory(state: MoveState): String? {
        // Returns at the first absolute from-import naming the source module. For source
        // src/pkg/util.py, `from pkg.util import f` gives src/, and `from src.pkg.util import f`
        // gives "".
        val sourcePathWithoutExtension = state.sourceContext.path.removeSuffix(".py")
        for (user in state.users) {
            for ((_, module) in user.file.fromImportsWithModule()) {
                // Relative imports say nothing about the root, so they are skipped.
                if (module.startsWith(".")) continue
                val modulePath = module.replace('.', '/')
                when {
                    sourcePathWithoutExtension == modulePath -> return ""
                    sourcePathWithoutExtension.endsWith("/$modulePath") ->
                        return sourcePathWithoutExtension.removeSuffix(modulePath)
                }
            }
        }
        // Null, unlike "", tells the caller that relative spelling may be kept.
        return null
    }

    /**
     * "src/pkg/__init__.py" with base "src/" gives "pkg".
     */
    private fun toModuleName(path: String, baseDir: String) =
        path.removePrefix(baseDir).removeSuffix(".py").removeSuffix("/__init__").replace('/', '.')

    companion object {
        // Besides comments and nested guards, the only statement kinds a carried guard's blocks
        // may hold.
        private val simpleStatementTypes = setOf(
            "import_statement",
            "import_from_statement",
            "future_import_statement",
            "pass_statement",
        )
    }
}
