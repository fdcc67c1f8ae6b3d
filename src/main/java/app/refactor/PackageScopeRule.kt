/*
 * Applies package-scoped move rules: when samePackageOnly is set, a move to another folder is
 * blocked, a new target file starts with the source's package clause, and import lines are copied
 * from source to target. Imports skip lines the target already has and, unless keepUnusedImports
 * is set, any whose name is not in sharedNames.
 */
package app.refactor

import com.altatix.refactor.move.CarriedImport

class PackageScopeRule(
    private val samePackageOnly: Boolean,
    private val keepUnusedImports: Boolean
) : LanguageStyle {

    override fun blockedReason(u: MoveState): String? =
        if (samePackageOnly && PathUtils.parentPath(u.sourceContext.path) != PathUtils.parentPath(u.targetPath))
            "A ${u.sourceContext.grammar.title} declaration moves only within its package: pick a file in the same folder."
        else null

    override fun newFileHeader(u: MoveState): String {
        // Uses the first top-level node whose type contains "package"; with none, the header is
        // empty.
        val pkg = u.sourceContext.parsed.root.children
            .firstOrNull { "package" in it.type }
            ?.let { u.sourceContext.textOf(it) }
            ?: return ""
        return "$pkg\n\n"
    }

    override fun rewriteImports(u: MoveState) {
        val targetImports = u.targetContext?.carriedImports().orEmpty()
        // A missing target context gives an empty set, so every qualifying import is added.
        val present = targetImports.mapTo(HashSet()) { it.line }
        u.sourceContext.carriedImports()
            .filter { (keepUnusedImports || it.name in u.sharedNames) && it.line !in present }
            .forEach { u.targetImports += it.line }
    }

    private fun ParsedSource.carriedImports(): List<CarriedImport> =
        parsed.root.children
            .filter { "import" in it.type }
            .flatMap { node ->
                val specs = node.descendants().filter { it.isImportSpec() }.toList()
                if (specs.isEmpty()) {
                    // A node without specs becomes one entry, named by its first identifier
                    // child's inner node, or null.
                    listOf(CarriedImport(textOf(node).trim(), node.firstChildOf("identifier")?.innerNode()?.let { textOf(it) }))
                } else {
                    specs.map { spec ->
                        CarriedImport("import ${textOf(spec).trim()}", spec.carriedPackage(this))
                    }
                }
            }

    private fun SyntaxNode.carriedPackage(file: ParsedSource): String? {
        val name = field("name")
        if (name != null) {
            // A name of any other type gives null.
            return if (name.type == "package_identifier") file.textOf(name) else null
        }
        val path = field("path") ?: return null
        val content = path.children.firstOrNull { it.type.endsWith("_content") } ?: return null
        // Otherwise takes the last path segment, so "net/http" yields "http".
        return file.textOf(content).substringAfterLast('/')
    }

    private fun SyntaxNode.isImportSpec() = type == "import_spec"
}
