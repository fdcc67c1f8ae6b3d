/*
 * Rewrites ES module imports when a top-level declaration moves from one TypeScript or JavaScript
 * file to another. MoveState supplies the source, target, users and edit sinks. movedText decides
 * whether the moved text gets an export keyword. rewriteImports first fixes every other file that
 * imports the symbol from the source. In the target file that import only loses its binding, a
 * lone named import is repointed to the target, and a mixed import loses the specifier and gains a
 * new import line. It then copies the source's imports of sharedNames into the target, imports
 * siblingNames from the source, and imports the symbol back into the source while the source still
 * uses it. collectImports, the path helpers and replaceImportRange provide the parsing and offsets
 * these steps share.
 */
package app.refactor

import com.altatix.refactor.move.ModuleImport
import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.ChangeKind

/**
 * TypeScript / JavaScript move rewriter. Tracks `import { ... }` / `import X`
 * and rewrites the imports that refer to a moved symbol.
 */
class TypeScriptImportRewriter : LanguageStyle {
    companion object {
        /**
         * These are the extensions stripExtension removes, so specifiers written without an
         * extension still compare equal to file paths.
         */
        private val extensions =
            setOf("ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts")
    }

    /**
     * Always null, so this style reports no reason to block a move.
     */
    override fun blockedReason(state: MoveState): String? = null
    override fun newFileHeader(state: MoveState): String = ""

    override fun movedText(state: MoveState, text: String): String {
        // A declaration that is already an export statement must not get a second `export`.
        if (state.declaration.type == "export_statement") return text
        val usedOutsideSource =
            state.users.any { it.file.path != state.sourceContext.path }
        // Export is added only when the symbol is still referenced from another file.
        if (!state.usedInSource && !usedOutsideSource) return text
        // Either a remaining use in the source or a user in another file is enough. For function
        // f() {}, this returns export function f() {}.
        return "export $text"
    }

    override fun rewriteImports(state: MoveState) {
        // The source path without its extension is the form resolveRelativePath gives for
        // specifiers, so the two compare directly.
        val resolved = stripExtension(state.sourceContext.path)
        for (user in state.users) {
            // The source file declares the symbol itself, so it holds no import of it to rewrite
            // here.
            if (user.file.path == state.sourceContext.path) continue
            for (mi in collectImports(user.file)) {
                // Package specifiers resolve to null and are skipped, so only relative imports
                // that point at the source file are changed.
                val target = resolveRelativePath(user.file.path, mi.from) ?: continue
                if (target != resolved) continue
                // Names pair each specifier node with its imported name, not its local alias, so
                // `import { a as b }` matches a moved `a`.
                val moved = mi.names.firstOrNull { it.second == state.symbolName }?.first ?: continue
                // The first character of the specifier literal is its quote, so the added import
                // keeps the user's quote style.
                val quote = user.file.textOf(mi.source).first()
                // The target file would otherwise import from itself, so its binding is only
                // removed.
                if (user.file.path == state.targetPath) {
                    replaceImportRange(state, user, mi, moved)
                    continue
                }
                // A lone named binding with no default or namespace binding keeps its statement;
                // only the path is repointed.
                if (mi.names.size == 1 && !mi.other) {
                    // The string's first named child is its text inside the quotes, so the edit
                    // replaces only the path and leaves the quotes in place. A specifier with no
                    // such child is skipped.
                    val pathNode = mi.source.namedChildren.firstOrNull() ?: continue
                    state.sourceChanges.addEdit(
                        user.file.path, user.base,
                        user.file.startOffset(pathNode), user.file.endOffset(pathNode),
                        relativePath(user.file.path, state.targetPath),
                        ChangeKind.IMPORT,
                    )
                } else {
                    replaceImportRange(state, user, mi, moved)
                    // Insert the new import on the line after the source import statement, with the
                    // user's specifier, so `a as b` keeps binding `b`.
                    val lineEnd = user.file.content.indexOf('\n', user.file.endOffset(mi.statement))
                    // If the statement is on the last line with no newline after it, the new
                    // import is appended at the end of the file.
                    val insertOffset = if (lineEnd < 0) user.file.content.length else lineEnd + 1
                    state.sourceChanges.insertAt(
                        user.file.path, user.base, insertOffset,
                        "import { ${user.file.textOf(moved)} } from $quote${relativePath(user.file.path, state.targetPath)}$quote\n",
                        ChangeKind.IMPORT,
                    )
                }
            }
        }

        // Each import in the source that binds a name the moved code needs (sharedNames) is
        // re-created in the target.
        for (mi in collectImports(state.sourceContext)) {
            // The full specifier text is kept, so a as b stays a as b in the target.
            val movedTexts = mi.names
                .filter { state.sharedNames.contains(it.second) }
                .map { state.sourceContext.textOf(it.first) }
            // Default bindings (identifier) match on their own text. Namespace imports (* as ns)
            // match when any of their children's text is a shared name.
            val idImport = mi.statement.childByType("import_clause")
                ?.children
                ?.filter { node ->
                    (node.type == "identifier" && state.sharedNames.contains(state.sourceContext.textOf(node))) ||
                        (node.type == "namespace_import" &&
                            node.children.any { state.sharedNames.contains(state.sourceContext.textOf(it)) })
                } ?: emptyList()
            val localMove = idImport.map { state.sourceContext.textOf(it) }
            // Relative specifiers are resolved from the source and re-expressed from the target's
            // folder. Package specifiers are copied unchanged.
            val target = if (mi.from.startsWith(".")) {
                relativePath(
                    state.targetPath,
                    resolveRelativePath(state.sourceContext.path, mi.from) ?: mi.from,
                    true,
                )
            } else mi.from
            val prefix = (movedTexts.ifEmpty { null })?.let { "{ ${it.joinToString(", ")} }" }.orEmpty()
            // Default and namespace parts come first and the braced named part last, as in import
            // React, { useState } from 'react'.
            val allParts = localMove + (prefix.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList())
            if (allParts.isNotEmpty()) {
                // Generated statements always use single quotes.
                state.targetImports.add("import ${allParts.joinToString(", ")} from '$target'")
            }
        }

        // One statement imports every sibling name from the source, with a path from the target's
        // folder and the extension removed.
        if (state.siblingNames.isNotEmpty()) {
            state.targetImports.add(
                "import { ${state.siblingNames.joinToString(", ")} } from '${relativePath(state.targetPath, state.sourceContext.path)}'"
            )
        }
        // A source that still uses the moved symbol imports it back from the target.
        if (state.usedInSource) {
            state.sourceImports.add(
                "import { ${state.symbolName} } from '${relativePath(state.sourceContext.path, state.targetPath)}'"
            )
        }
    }

    /**
     * Turns the bindings of one import into a deletion edit in the user's file.
     */
    private fun replaceImportRange(state: MoveState, user: MoveUser, mi: ModuleImport,
                                   moved: SyntaxNode) {
        // Sole named import with no other bindings? Drop the entire `import { X } from …` line.
        val removeRange = if (mi.names.size == 1 && !mi.other) {
            RemovalRanges.blankLineRange(mi.statement, user.file)
        } else {
            // Otherwise the range is derived from the specifier node rather than from the
            // statement.
            RemovalRanges.separatorRange(moved, user.file)
        }
        // The range is inclusive, so last + 1 gives the exclusive end offset.
        state.sourceChanges.addEdit(
            user.file.path, user.base,
            removeRange.first, removeRange.last + 1,
            "", ChangeKind.IMPORT,
        )
    }

    /**
     * The path is relative to the importing file's folder. The extension of toPath is removed
     * unless keepExtension is set.
     */
    private fun relativePath(fromFile: String, toPath: String, keepExtension: Boolean = false) =
        PathUtils.relativePath(
            PathUtils.parentPath(fromFile),
            if (keepExtension) toPath else stripExtension(toPath),
        )

    /**
     * Only dot-prefixed specifiers resolve. The specifier is joined to the importing file's
     * folder, normalized, and stripped of any known extension.
     */
    private fun resolveRelativePath(filePath: String, specifier: String): String? {
        if (!specifier.startsWith(".")) return null
        val joined = PathUtils.normalizePath("${PathUtils.parentPath(filePath)}/$specifier")
        return stripExtension(joined)
    }

    private fun stripExtension(p: String): String {
        val base = p.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        // dot > 0 keeps dotfiles like ".ts" whole. Only a known extension is cut: "src/a/b.ts"
        // becomes "src/a/b", and "x.d.ts" becomes "x.d".
        return if (dot > 0 && base.substring(dot + 1) in extensions) p.substring(0, p.length - (base.length - dot)) else p
    }

    /**
     * Only top-level import_statement nodes are read, so dynamic import() calls and require calls
     * are not collected.
     */
    private fun collectImports(parsed: ParsedSource): List<ModuleImport> =
        parsed.parsed.root.children.filter { it.type == "import_statement" }.mapNotNull { node ->
            val source = node.childByField("source") ?: return@mapNotNull null
            val named = node.childByType("import_clause")
                ?.childByType("named_imports")?.children?.filter { it.type == "import_specifier" }
                ?: emptyList()
            // True when the import has a default or namespace binding besides the named ones.
            val other = node.childByType("import_clause")?.children
                ?.any { it.type == "identifier" || it.type == "namespace_import" } == true
            // The module path is the source text with surrounding quotes or backticks trimmed, so
            // './util' gives ./util.
            ModuleImport(node, source, parsed.textOf(source).trim('\'', '"', '`'),
                named.map { it to parsed.textOf(it.childByField("name") ?: it) }, other)
        }
}
