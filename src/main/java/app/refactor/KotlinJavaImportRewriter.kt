/*
 * Rewrites Kotlin and Java imports when a symbol moves from one file to another, and writes the
 * package header for a newly created target file. rewriteImports walks every file that uses the
 * moved symbol and, for each one, deletes, retargets or adds an import through edits recorded on
 * the MoveState. After that it records which imports the target and source files will need. The
 * target package comes from resolvePackage, which prefers an existing target file's package clause
 * and otherwise maps the target folder onto the source's folder-and-package layout. Packages and
 * imports are read straight from the syntax tree by node kind, so one set of helpers serves both
 * grammars.
 */
package app.refactor

import com.altatix.refactor.move.QualifiedImport
import com.altatix.refactor.plan.ChangeKind

class KotlinJavaImportRewriter : LanguageStyle {

    /**
     * Returns null in every case, so this style never reports a reason to refuse a move.
     */
    override fun blockedReason(u: MoveState): String? = null

    override fun newFileHeader(u: MoveState): String {
        val pkg = u.resolvePackage()
        // For package a.b the header is `package a.b`, then the grammar's terminator (empty for
        // Kotlin), then a blank line. The default package gets an empty header.
        return if (pkg.isEmpty()) "" else "package $pkg${u.sourceContext.grammar.statementTerminator}\n\n"
    }

    override fun rewriteImports(u: MoveState) {
        val suffix = u.sourceContext.grammar.statementTerminator
        val sourcePkg = u.sourceContext.readPackageName()
        val targetPkg = u.resolvePackage()
        // These are the qualified names before and after the move, for example a.b.Foo and c.Foo.
        // In the default package the name stays bare, as in Foo.
        val sourceFqcn = sourcePkg.join(u.symbolName)
        val targetFqcn = targetPkg.join(u.symbolName)

        // Each user ends in at most one outcome: its exact import is deleted, its exact import is
        // retargeted, or a new import is inserted. A user with none of these needs keeps its
        // imports as they are.
        for (user in u.users) {
            // The source file is skipped here; its own imports are handled after the loop.
            if (user.file.path == u.sourceContext.path) continue
            val userScope = user.file.readPackageName()
            val imports = user.file.collectImports()
            // Only an exact, non-wildcard import of the old qualified name is treated as a direct
            // reference.
            val precise = imports.firstOrNull { !it.wildcard && it.path == sourceFqcn }

            // The import is dropped when the user file is the target, or when it shares the target
            // package and has no alias. An aliased import stays because the alias still binds a
            // name.
            if (precise != null && (user.file.path == u.targetPath || (userScope == targetPkg && precise.alias == null))) {
                // The range is inclusive, so one is added to get an exclusive end offset.
                val deleteLines = RemovalRanges.blankLineRange(precise.node, user.file)
                u.sourceChanges.addEdit(
                    user.file.path,
                    user.base,
                    deleteLines.first,
                    deleteLines.last + 1,
                    "",
                    ChangeKind.IMPORT
                )
            } else if (precise != null) {
                // Only the path node is rewritten, so an alias and the rest of the line are kept.
                u.sourceChanges.addEdit(
                    user.file.path,
                    user.base,
                    user.file.startOffset(precise.pathNode),
                    user.file.endOffset(precise.pathNode),
                    targetFqcn,
                    ChangeKind.IMPORT
                )
            } else if (sourcePkg != targetPkg && userScope != targetPkg &&
                canAddImport(user.file, userScope, imports, sourcePkg, u.symbolName)
            ) {
                // A new import is added only when the package changes, the user is outside the
                // target package, and canAddImport finds no clash.
                val insertAt = PathUtils.findInsertionOffset(user.file)
                // The import line ends with the grammar's terminator, and formatInsertion fits it
                // to the surroundings at the chosen offset.
                val lines = listOf("import $targetFqcn$suffix")
                u.sourceChanges.insertAt(
                    user.file.path,
                    user.base,
                    insertAt,
                    PathUtils.formatInsertion(lines, user.file, insertAt),
                    ChangeKind.IMPORT
                )
            }
        }

        // sharedNames decides which of the source file's own imports the target file will also
        // need.
        val touched = u.sharedNames
        // Wildcard imports and imports binding a shared name are recorded as trimmed source text.
        u.sourceContext.collectImports()
            .filter { it.wildcard || it.local in touched }
            .forEach { u.targetImports.add(u.sourceContext.textOf(it.node).trim()) }

        if (sourcePkg != targetPkg) {
            // Each collected name's old qualified import is recorded, but only when the package
            // actually changes.
            u.siblingNames.forEach { u.targetImports.add("import ${sourcePkg.join(it)}$suffix") }
            // The source file, if it still refers to the moved symbol, can reach it only through a
            // new import of the target qualified name.
            if (u.usedInSource) u.sourceImports.add("import $targetFqcn$suffix")
        }
    }

    // The user file must have seen the symbol through its package or a wildcard import,
    // and must not already bind the same simple name.
    private fun canAddImport(file: ParsedSource, fileScope: String, imports: List<QualifiedImport>, sourcePkg: String, symbol: String): Boolean {
        // The symbol was reachable only through the same package or a wildcard import of the
        // source package.
        if (fileScope != sourcePkg && imports.none { it.wildcard && it.path == sourcePkg }) return false
        // An existing import with that local name, aliased or not, would clash.
        if (imports.any { it.local == symbol }) return false
        // Top-level declarations are unwrapped before their name is read. A user file that
        // declares its own Foo therefore gets no import of c.Foo.
        val grammar = file.grammar
        return file.parsed.root.children.none { child ->
            grammar.getNameNode(grammar.unwrapDeclaration(child))?.let { file.textOf(it) } == symbol
        }
    }

    /**
     * The clause is the first top-level node whose kind contains "package", so one test matches
     * the package node of either grammar.
     */
    private fun ParsedSource.readPackageName(): String {
        // A file with no package clause yields "", the default package.
        val packageNode = parsed.root.children.firstOrNull { "package" in it.type } ?: return ""
        // The dotted name is rebuilt from identifier leaves, so spacing or comments inside the
        // path never reach the result.
        val name = packageNode.firstChildOf("identifier", "scoped_identifier")
        return name?.let { qualifiedName(it, this) } ?: ""
    }

    // Derives the target package from the target folder, using the source file's
    // folder/package layout to find the source root.
    private fun MoveState.resolvePackage(): String {
        // An existing target file's declared package takes precedence over the folder layout.
        targetContext?.let { return it.readPackageName() }
        // Empty parts are dropped when splitting, so a leading slash or an empty package produces
        // no empty segment.
        val declared = sourceContext.readPackageName()
        val directory = PathUtils
            .parentPath(sourceContext.path)
            .split('/')
            .filter { it.isNotEmpty() }
        val packageSegments = declared
            .split('.')
            .filter { it.isNotEmpty() }

        // For src/a/b/Foo.kt declaring a.b, the root is [src], and target src/c/X.kt gives "c". A
        // package that does not match the folder tail is kept as declared.
        if (packageSegments.isEmpty() || directory.takeLast(packageSegments.size) != packageSegments) {
            // The default package also returns here, as "", because there is no package layout to
            // match against the folders.
            return declared
        }

        // The root is the folder list with the package folders removed from its end.
        val root = directory.dropLast(packageSegments.size)
        val targetSegments = PathUtils
            .parentPath(targetPath)
            .split('/')
            .filter { it.isNotEmpty() }

        // A target outside the source root keeps the declared package.
        if (targetSegments.take(root.size) != root) return declared

        // A target placed directly in the root yields "".
        return targetSegments.drop(root.size).joinToString(".")
    }

    /**
     * Top-level import nodes are gathered and turned into QualifiedImport values. A node that has
     * no identifier or scoped_identifier path is skipped.
     */
    private fun ParsedSource.collectImports(): List<QualifiedImport> {
        val imports = mutableListOf<SyntaxNode>()
        for (child in parsed.root.children) {
            // Imports may be grouped under an import_list or appear at top level.
            when (child.type) {
                "import_list" -> imports += child.children.filter { "import" in it.type }
                else -> if ("import" in child.type) imports += child
            }
        }
        return imports.mapNotNull { node ->
            val pathNode = node.firstChildOf("identifier", "scoped_identifier") ?: return@mapNotNull null
            // The alias is the last child of import_alias, for example Bar in `import a.Foo as
            // Bar`. An import without `as` yields null here.
            val alias = node.firstChildOf("import_alias")?.children?.lastOrNull()?.let { textOf(it) }
            // A wildcard_import or asterisk child marks `import a.b.*`. Its path is then the
            // package a.b, which is what canAddImport compares with the source package.
            QualifiedImport(
                node = node,
                path = qualifiedName(pathNode, this),
                pathNode = pathNode,
                wildcard = node.firstChildOf("wildcard_import", "asterisk") != null,
                alias = alias
            )
        }
    }

    /**
     * The node itself and its descendants are filtered to identifier leaves and sorted by start
     * byte, so the segments follow source order. For example, `a.b.Foo` gives a, b and Foo, joined
     * as a.b.Foo.
     */
    private fun qualifiedName(node: SyntaxNode, file: ParsedSource): String {
        val segments = (sequenceOf(node) + node.descendants())
            .filter { it.isIdentifierLeaf() }
            .sortedBy { it.startByte() }
            .toList()
        return segments.joinToString(".") { file.textOf(it) }
    }

    /**
     * Only childless nodes count, so a scoped_identifier contributes through its leaves and never
     * through its whole text.
     */
    private fun SyntaxNode.isIdentifierLeaf() =
        children.isEmpty() && "identifier" in type

    /**
     * An empty package gives the bare name.
     */
    private fun String.join(name: String) =
        if (this.isEmpty()) name else "$this.$name"
}
