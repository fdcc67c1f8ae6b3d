/*
 * Moves one declaration into another file as an operation step. It first derives a default target
 * beside the source and a form that lists that target and the candidate files. `apply` then checks
 * the chosen target and parses it if it exists. It builds one `MoveState` that the `LanguageStyle`
 * mover reads and fills: the mover can block the move, decides the imports, and wraps the moved
 * text. Edits go into two `ChangeBuilder`s, one for the move and one for imports, and only the
 * non-empty ones become contributions.
 */
package app.refactor

import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

/**
 * Moves a declaration into a different file.
 */
internal class MoveRefactor(
    private val context: ParsedSource,
    private val sourceText: BaseText,
    private val nameNode: SyntaxNode,
    private val movedNode: SyntaxNode,
    private val mover: LanguageStyle,
    private val users: List<MoveUser>,
    private val candidatePaths: List<String>,
    private val certain: Boolean,
    private val texts: AsyncTextCache,
    private val languages: LanguageRegistry
) : OperationStep {
    override val kind = OperationKind.MOVE
    private val simpleName = context.textOf(nameNode)
    override val subject = "`$simpleName`"

    // Default target: a file beside the source, named after the declaration.
    private val packagePath = PathUtils.parentPath(context.path)
    private val extension = context.path.substringAfterLast('.')
    /**
     * With an empty parent path no slash is prefixed, so a source at the root yields just the file
     * name; otherwise e.g. `src/Foo.kt` and `MyThing` give `src/MyThing.kt` when the grammar does
     * not use snake case.
     */
    private val targetPath = "${if (packagePath.isEmpty()) "" else "$packagePath/"}" +
        "${toSnakeCase(simpleName)}.$extension"

    // Every identifier the moved code mentions.
    private val sharedNames = buildSet {
        // Iterative depth-first walk over the moved subtree; only leaf nodes whose type name
        // contains "identifier" are kept, and repeats collapse in the set.
        val stack = ArrayDeque(listOf(movedNode))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.children.isEmpty()) {
                if ("identifier" in node.typeName) add(context.textOf(node))
            } else {
                node.children.forEach(stack::addLast)
            }
        }
    }

    override val range: TextRange
        get() = context.lineTable.rangeOf(context.startOffset(movedNode), context.endOffset(movedNode))

    // Target options: the new file first, then up to 12 candidates, those in the same folder first.
    override val fields: List<FormField> get() {
        val paths = candidatePaths
            .sortedWith(compareBy<String>({ PathUtils.parentPath(it) != packagePath }, { it }))
            .take(12)
        val newFile = FormOption(targetPath, targetPath.substringAfterLast('/'), "new file")
        val options = listOf(newFile) + paths.map { path ->
            val parent = PathUtils.parentPath(path)
            // A candidate at the root has an empty parent, so it is labelled "/".
            FormOption(path, path.substringAfterLast('/'), if (parent.isEmpty()) "/" else parent)
        }
        // Counts `MoveUser` entries, not distinct files, whose path differs from the source.
        val elsewhere = users.count { it.file.path != context.path }
        return buildList {
            add(FormField.File("target", "To file", targetPath, options))
            add(FormField.Facts("facts", listOfNotNull(
                FormItem("used in", "$elsewhere other files"),
                if (!certain) {
                    FormItem("found by", "name: confirm in the preview", "warn")
                } else {
                    null
                }
            )))
        }
    }

    override suspend fun apply(input: SettingsReader): Outcome {
        // Whitespace and leading slashes are stripped, so "/src/x.kt" becomes "src/x.kt"; a
        // missing value falls back to the default target.
        val target = input.getString("target", targetPath).trim().trimStart('/')
        val title = "Move $simpleName to ${target.substringAfterLast('/')}"
        validateTarget(target)?.let { reason -> return Outcome(title, emptyList(), blocked = reason) }

        val destination = texts.loadText(target)
        // A target counts as existing when it is on disk or has text; if parsing throws, the
        // context stays null and the `else` branch below creates the file instead of appending.
        val destinationContext = if (destination.onDisk != null || destination.text.isNotEmpty()) {
            runCatching { ParsedSource.create(target, destination.text, languages) }.getOrNull()
        } else {
            null
        }
        val origin = Origin.Syntax(context.grammar.title)
        val sourceChanges = ChangeBuilder(origin, ChangeGroup("move", GroupKind.CODE, title))
        val importChanges = ChangeBuilder(origin, ChangeGroup("imports", GroupKind.IMPORTS, "Imports"))
        val importNames = mutableListOf<String>()

        // Names from the first user entry for the source file; any name there tells the mover the
        // source still refers to the moved declaration.
        val ownImports = users.firstOrNull { it.file.path == context.path }?.names.orEmpty()
        val hasOwnNames = ownImports.isNotEmpty()
        // Sibling top-level declarations the moved code refers to.
        val leftovers = context.parsed.root.children.mapNotNull { node ->
            context.grammar.getNameNode(context.grammar.unwrapDeclaration(node))
                ?.takeIf { context.grammar.getDeclaration(it) != null }?.let { context.textOf(it) }
        }.filter { it != simpleName && it in sharedNames }

        val state = MoveState(
            simpleName, movedNode, context, sourceText, target,
            destinationContext, destination, users, sharedNames, hasOwnNames,
            sourceChanges, importChanges, importNames
        )
        // Siblings are added before `blockedReason` runs, so the mover sees them.
        state.siblingNames.addAll(leftovers)
        // A non-null reason from `blockedReason` aborts with no edits.
        mover.blockedReason(state)?.let { reason -> return Outcome(title, emptyList(), blocked = reason) }

        mover.rewriteImports(state)
        // The removal range ends inclusive at `last`, hence the `+ 1` in the edit below.
        val lineRange = RemovalRanges.blankLineRange(movedNode, context)
        val lineStart = lineRange.first
        val wrapped = mover.movedText(
            state,
            context.content.substring(lineStart, context.endOffset(movedNode)).trimStart('\n') + "\n"
        )

        // True when every top-level node is a file header or the moved declaration itself.
        val onlySymbol = context.parsed.root.children.all { context.grammar.isFileHeader(it) || it == movedNode }
        // On a first apply the toggle is not yet in the form, so the default `true` deletes a
        // source that held nothing else.
        if (onlySymbol && input.getBoolean("deleteSource", true)) {
            sourceChanges.deleteFile(context.path, sourceText)
        } else {
            sourceChanges.addEdit(context.path, sourceText, lineStart, lineRange.last + 1, "", ChangeKind.DECLARATION)
            if (state.sourceImports.isNotEmpty()) {
                val offset = PathUtils.findInsertionOffset(context)
                // Where the removal starts, the insertion joins its edit: two groups' edits at one
                // offset would be a conflict.
                (if (offset == lineStart) sourceChanges else importChanges).insertAt(
                    context.path, sourceText, offset,
                    PathUtils.formatInsertion(state.sourceImports, context, offset),
                    ChangeKind.IMPORT
                )
            }
        }
        when {
            destinationContext != null -> {
                // Only the imports the destination does not already have.
                val keep = state.targetImports.filter { name ->
                    destinationContext.content.lines().none { it.trim() == name.trim() }
                }
                if (keep.isNotEmpty()) {
                    val offset = PathUtils.findInsertionOffset(destinationContext)
                    // Likewise where the moved code is appended.
                    (if (offset == destinationContext.content.length) sourceChanges else importChanges).insertAt(
                        target, destination, offset,
                        PathUtils.formatInsertion(keep, destinationContext, offset),
                        ChangeKind.IMPORT
                    )
                }
                // Ensures one blank line before the appended code: "a" gets "\n\n", "a\n" gets
                // "\n", "a\n\n" and an empty file get nothing.
                val separator = when {
                    destinationContext.content.endsWith("\n\n") -> ""
                    destinationContext.content.isNotEmpty() -> if (destinationContext.content.endsWith("\n")) "\n" else "\n\n"
                    else -> ""
                }
                sourceChanges.insertAt(target, destination, destinationContext.content.length, "$separator$wrapped", ChangeKind.DECLARATION)
            }
            else -> {
                // A brand-new file starts with the imports the declaration needs.
                val companions = if (state.targetImports.isEmpty()) "" else state.targetImports.joinToString("\n", postfix = "\n\n")
                sourceChanges.createFile(target, mover.newFileHeader(state) + companions + wrapped)
            }
        }

        val extra = if (onlySymbol) {
            listOf(FormField.Toggle("deleteSource",
                "Delete ${context.path.substringAfterLast('/')}: nothing else is in it", true))
        } else {
            emptyList()
        }
        // Builders with no edits are dropped, so a move without import changes yields a single
        // contribution.
        val contributions = listOf(sourceChanges, importChanges).filterNot(ChangeBuilder::isEmpty).map(ChangeBuilder::toContribution)
        // Warnings are whatever the mover appended to `importNames` through the state; the form is
        // resent with the delete toggle when it applies.
        return Outcome(title, contributions, warnings = importNames, form = fields + extra)
    }

    /**
     * Checks run in order: empty name, any `..` path segment, same file as the source, then a
     * different language from the source file.
     */
    private fun validateTarget(target: String): String? = when {
        target.isEmpty() -> "Name the file to move it to."
        ".." in target.split('/') -> "The file must be inside the open folder."
        target == context.path -> "That is the file it is in."
        languages.languageNameFor(target) != languages.languageNameFor(context.path) ->
            "Move it to a ${context.grammar.title} file."
        else -> null
    }

    private fun toSnakeCase(name: String) = if (context.grammar.usesSnakeCase()) {
        // Inserts `_` where a lowercase letter or digit meets an uppercase one, then lowercases:
        // `parseHTTPUrl` becomes `parse_httpurl`, since no break is made inside the run of
        // capitals.
        name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()
    } else {
        name
    }
}
