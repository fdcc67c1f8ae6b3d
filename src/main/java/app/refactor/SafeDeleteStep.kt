/*
 * Describes and carries out a safe delete of one declaration as an operation step. The fields
 * getter builds the form, and apply reads the answers back through the same keys: "anyway", "also"
 * and "file". Declarations used only inside the target are found once at construction and offered
 * as picks, each identified by its start offset. apply then yields up to three change groups, for
 * the declaration, the picked extras and the imports, or deletes the whole file when nothing else
 * would remain in it.
 */
package app.refactor

import com.altatix.refactor.delete.ImportPlace
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.server.FoundPlace

/** Safe delete of a declaration. While uses are left it refuses unless Delete anyway
 *  is ticked; picked declarations that only it uses go too; when nothing else is in
 *  the file, the whole file can go. */
internal class SafeDeleteStep(
    private val source: ParsedSource,
    private val text: BaseText,
    private val target: SyntaxNode,
    private val declaration: SyntaxNode,
    private val uses: List<Pair<FoundPlace, String>>,
    private val imports: List<ImportPlace>,
    private val certain: Boolean,
    private val foundBy: String,
) : OperationStep {
    /**
     * The subject and titles use the target node's text, not the whole declaration's.
     */
    private val name = source.textOf(target)
    /**
     * Computed once, because the form and apply must see the same list for their keys to match.
     */
    private val alsoUnused = IdentifierMatcher.findUsedOnlyWithin(source, declaration)

    override val kind = OperationKind.SAFE_DELETE
    override val subject = "`$name`"
    /**
     * Covers the whole declaration's lines and columns, not just its name.
     */
    override val range: TextRange
        get() = rangeOf(declaration)

    /**
     * Rebuilt on every read, so nothing here is kept between the form and apply.
     */
    override val fields: List<FormField>
        get() {
            val fields = mutableListOf<FormField>()
            if (uses.isNotEmpty()) {
                val inTests = uses.count { TestPaths.isTestPath(it.first.path) }
                // For example, three uses with one in a test path read "Used in 3 places, 1 in
                // tests", and one use with none in tests reads "Used in 1 place".
                val summary = "Used in ${uses.size} ${if (uses.size == 1) "place" else "places"}" +
                    if (inTests > 0) ", $inTests in tests" else ""
                fields += FormField.Places("uses", summary, uses.map { (p, e) -> p.toFormItem(e) })
                fields += FormField.Toggle(
                    "anyway", "Delete anyway", false,
                    "Its uses stay and will no longer compile.",
                )
            } else {
                // Shown only when nothing uses the declaration. The imports fact appears only when
                // some imports will be removed, and the finder's name gets the warning tone when
                // its result is not certain.
                val items = listOf(
                    FormItem("uses", "none"),
                    if (imports.isNotEmpty()) FormItem("imports", "${imports.size} taken out") else null,
                    FormItem(
                        "found by", foundBy,
                        tone = if (certain) "info" else "warn",
                    ),
                )
                fields += FormField.Facts("facts", items.filterNotNull())
            }
            if (alsoUnused.isNotEmpty()) {
                // Every candidate starts picked, which matches the default that apply reads for
                // "also".
                fields += FormField.Picks(
                    "also", "Only it uses these; delete them too",
                    alsoUnused.map { keyOf(it) }.toSet(),
                    alsoUnused.map { node ->
                        val parent = source.grammar.getNameNode(node)
                        // Falls back to the node's type name when it has no parent.
                        val label = parent?.let { source.textOf(it) } ?: node.typeName()
                        // The option value is the same offset key that apply filters on.
                        FormOption(keyOf(node), label, node.typeName().replace('_', ' '), range = rangeOf(node))
                    },
                )
            }
            // Checked with every candidate picked, which is the form's starting state.
            val whole = onlyUsedWithin(alsoUnused.map { keyOf(it) }.toSet())
            if (whole) {
                // Starts ticked, and apply also treats an unset "file" as ticked.
                fields += FormField.Toggle(
                    "file", "Delete ${source.path.substringAfterLast('/')}: " +
                        "nothing else is in it", value = true,
                )
            }
            return fields
        }

    override suspend fun apply(input: SettingsReader): Outcome {
        val title = "Safe delete $name"
        // Nothing is built while uses remain unless "anyway" is ticked; it defaults to off.
        if (uses.isNotEmpty() && !input.getBoolean("anyway", false))
            // A blocked outcome carries no contributions, so nothing can be applied from it.
            return Outcome(
                title, emptyList(),
                blocked = "`$name` is still used in ${uses.size} " +
                    "${if (uses.size == 1) "place" else "places"}. " +
                    "Look at them, or tick Delete anyway.",
            )
        // Defaults to every key in alsoUnused, the same set the form starts with, so an unset
        // field deletes all of them.
        val keys = input.getStringSet("also", alsoUnused.map { keyOf(it) }.toSet())
        // Keys that match no candidate are ignored.
        val also = alsoUnused.filter { keyOf(it) in keys }

        // All three groups share one origin, named after the grammar.
        val origin = Origin.Syntax(source.grammar.title)
        val delete = ChangeBuilder(origin, ChangeGroup("delete", GroupKind.CODE, "Delete $name"))
        val alsoChanges = ChangeBuilder(origin, ChangeGroup("also", GroupKind.ALSO, "Unused with it"))
        val importChanges = ChangeBuilder(origin, ChangeGroup("imports", GroupKind.IMPORTS, "Imports of $name"))
        // Unlike the form, this checks only the picked declarations, so unticking one that holds a
        // usage keeps the file. An unset "file" counts as ticked, as in the form.
        val wholeFile = onlyUsedWithin(keys) && input.getBoolean("file", true)

        if (wholeFile) {
            // Deleting the file takes the place of the declaration and extra edits, which would
            // fall inside it.
            delete.deleteFile(source.path, text)
        } else {
            // The range is inclusive, so last + 1 is the exclusive end, and the edit replaces the
            // range with nothing.
            RemovalRanges.blankLineRange(declaration, source)
                .let { delete.addEdit(source.path, text, it.first, it.last + 1, "", ChangeKind.DECLARATION) }
            for (node in also) {
                RemovalRanges.blankLineRange(node, source)
                    .let { alsoChanges.addEdit(source.path, text, it.first, it.last + 1, "", ChangeKind.DECLARATION) }
            }
        }

        // Several places can name one import statement; keying on file and statement offset
        // removes each statement only once.
        for (place in imports.distinctBy { it.file.path to it.file.startOffset(it.import.statement) }) {
            // Edits inside a file that is deleted whole would have nothing to apply to.
            if (wholeFile && place.file.path == source.path) continue
            // A statement that imports only this name goes with its line; otherwise just this part
            // and its separator are cut.
            val lines = if (place.import.only)
                RemovalRanges.blankLineRange(place.import.statement, place.file)
            else RemovalRanges.separatorRange(place.import.part, place.file)
            // Each import is edited in its own file's text (place.base), which need not be the
            // source being deleted.
            importChanges.addEdit(place.file.path, place.base, lines.first, lines.last + 1, "", ChangeKind.IMPORT)
        }

        // Notes appear only when deleting anyway, because with uses left and the toggle off apply
        // has already returned.
        val notes = if (uses.isNotEmpty())
            listOf("${uses.size} ${if (uses.size == 1) "use stays" else "uses stay"} " +
                "and will no longer compile."
            ) else emptyList()
        // Builders with no edits are left out so the outcome has no empty groups.
        val contributions = listOf(delete, alsoChanges, importChanges).filterNot { it.isEmpty() }.map { it.toContribution() }
        return Outcome(title, contributions, notes)
    }

    /** True when every top-level node of the file that the grammar does not skip sits
     *  inside the declaration or a picked declaration: the whole file can follow. */
    private fun onlyUsedWithin(
        picked: Set<String>,
    ): Boolean {
        val covering = listOf(declaration) + alsoUnused.filter { keyOf(it) in picked }
        // For example, a file holding a header node and the target declaration returns true, while
        // any other top-level node not covered by a picked declaration makes it false. A root with
        // no children also returns true, since all() over nothing is true.
        return source.parsed.root.children.all { usage ->
            source.grammar.isFileHeader(usage) ||
                covering.any { source.startOffset(it) <= source.startOffset(usage) &&
                    source.endOffset(usage) <= source.endOffset(it) }
        }
    }

    /**
     * The label shows range.startLine plus one, so 9 appears as "path:10", and test paths get the
     * milder info tone.
     */
    private fun FoundPlace.toFormItem(description: String) = FormItem(
        label = "$path:${range.startLine + 1}",
        value = description,
        tone = if (TestPaths.isTestPath(path)) "info" else "warn",
        path = path, range = range, test = TestPaths.isTestPath(path),
    )

    /**
     * Converts the node's start and end offsets into a line-and-column range through the source's
     * line table.
     */
    private fun rangeOf(node: SyntaxNode) = source.lineTable.rangeOf(
        source.startOffset(node), source.endOffset(node))

    /**
     * Keys are start offsets, so two nodes starting at the same offset would share one key and be
     * picked or dropped together.
     */
    private fun keyOf(node: SyntaxNode) = source.startOffset(node).toString()
}
