package app.refactor

import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.extract.ExtractedInput
import com.altatix.refactor.extract.Region
import com.altatix.refactor.flow.RegionFlow
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.ParameterRow
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

/** Extracts the selected region into a new function. */
internal class ExtractMethodOperation(
    private val source: ParsedSource,
    private val sourceText: BaseText,
    private val region: Region,
    /** The declaration after which the new one is inserted, or null to insert it before the enclosing top-level node. */
    private val anchor: SyntaxNode?,
    private val isMethod: Boolean,
    /** True when the function around the region is static, and so is the new one. */
    private val isStatic: Boolean,
    private val flow: RegionFlow,
    private val inputs: List<ExtractedInput>,
    /** The return type offered by default. */
    private val declaredReturnType: String?,
    /** True for `return EXPR`: the region computes a value and leaves it. */
    private val outputsAsReturn: Boolean,
    /** True when the extracted block ends in a value. */
    private val blockYieldsValue: Boolean,
    private val isAsync: Boolean,
    private val isGenerator: Boolean,
    private val defaultName: String?,
    private val extraStatements: List<String> = emptyList(),
    private val nameValidators: ValidatorRegistry = ValidatorRegistry.default,
) : OperationStep {
    override val kind = OperationKind.EXTRACT_FUNCTION
    override val subject: String
        get() = region.expression?.let { "`${ExtractionAnalyzer.summarizeText(source.textOf(it))}`" }
            ?: "${region.statements.size} ${if (region.statements.size == 1) "statement" else "statements"}"
    override val range: TextRange get() = source.lineTable.rangeOf(region.start, region.end)

    private val language = source.grammar
    private val nameSuggestions: List<String> = NameSuggester.candidateNames(flow.outputs, defaultName, source)

    /**
     * Ids run "p0", "p1" and so on. original is the index into inputs that is used to find the
     * name at the call site.
     */
    private val parameterRows: List<ParameterRow> = inputs.mapIndexed { index, input ->
        ParameterRow(
            id = "p$index",
            name = input.name,
            type = input.type.orEmpty(),
            original = index,
        )
    }

    /** Whether a return type is worth asking for: typed languages, and only when there is something to say. */
    private val hasReturnType: Boolean =
        language.typed && (outputsAsReturn || blockYieldsValue || flow.outputs.isNotEmpty() ||
            region.expression != null && !hasTypedExpression())

    /**
     * A true result implies the region is an expression.
     */
    private fun hasTypedExpression(): Boolean = region.expression != null && language.infersExpressionBodyType()

    override val fields: List<FormField>
        get() = buildList {
            add(FormField.Name("name", "Name", nameSuggestions.first(), nameSuggestions))
            if (parameterRows.isNotEmpty()) {
                add(FormField.Parameters("parameters", "Parameters", parameterRows, language.typed))
            }
            if (hasReturnType && !hasTypedExpression()) {
                val returnValue = declaredReturnType.orEmpty()
                val returnHint = "the type it gives back"
                val isVarargs = !language.infersTypes()
                add(FormField.Text("returns", "Returns", returnValue, returnHint, required = isVarargs))
            }
            add(factsField())
        }

    private fun factsField(): FormField.Facts = FormField.Facts(
        "facts",
        buildList {
            // With no inputs this shows "nothing".
            add(FormItem("in", inputs.joinToString(", ") { it.name }.ifEmpty { "nothing" }))
            add(FormItem("out", when {
                outputsAsReturn -> "its return"
                else -> flow.outputs.joinToString(", ").ifEmpty { if (blockYieldsValue) "the block's value" else "nothing" }
            }))
            if (isMethod) add(FormItem("method", "beside ${anchor?.let { language.getNameNode(it)?.let(source::textOf) } ?: "this one"}"))
            if (isAsync) add(FormItem("async", "awaits"))
        },
    )

    override suspend fun apply(input: SettingsReader): Outcome {
        // An empty or whitespace-only name falls back to the first suggestion. first() needs at
        // least one suggestion.
        val name = input.getString("name", nameSuggestions.first()).trim().ifEmpty { nameSuggestions.first() }
        val title = "Extract method $name"
        // A non-null result from toSafeName is the rejection message.
        nameValidators.forPath(source.path)?.toSafeName(name)?.let {
            return Outcome(title, emptyList(), blocked = it)
        }

        // Submitted rows that still exist, then the original rows the submission left out.
        val userEdited = input.getParameterRows("parameters", parameterRows)
        // Submitted rows keep their submitted order, so a reorder in the form carries through.
        // Rows with an id not among the originals are dropped, and originals missing from the
        // submission are appended in their original order.
        val edited = userEdited.filter { row -> parameterRows.any { original -> original.id == row.id } } +
            parameterRows.filter { row -> userEdited.none { edit -> edit.id == row.id } }

        for (row in edited) {
            if (row.name.isEmpty()) return Outcome(title, emptyList(), blocked = "Every parameter needs a name.")
            nameValidators.forPath(source.path)?.toSafeName(row.name)
                ?.let { return Outcome(title, emptyList(), blocked = "Parameter ${row.name}: $it") }
            if (language.typed && !language.infersTypes() && row.type.isEmpty()) {
                val message = "Give `${row.name}` a type: its declaration does not say one and the server did not either."
                return Outcome(title, emptyList(), blocked = message)
            }
        }
        // Names are compared exactly, so two rows both named a give 1 distinct name for 2 rows and
        // are rejected.
        if (edited.map { row -> row.name }.distinct().size != edited.size) {
            return Outcome(title, emptyList(), blocked = "Two parameters have the same name.")
        }

        val returnType = input.getString("returns", declaredReturnType.orEmpty()).trim().ifEmpty { null }
        if (hasReturnType && !hasTypedExpression() && returnType == null && !language.infersTypes()) {
            return Outcome(title, emptyList(), blocked = "Give the type it returns.")
        }

        // Only the parameters whose names changed need rewriting in the body.
        val renames = edited.associate { row -> inputs[row.original ?: 0].name to row.name }
            .filterNot { (from, to) -> from == to }
        val declarationIndent = anchor?.let { source.indentOf(it) }.orEmpty()
        val indentUnit = source.indentUnit
        val body = applyRenames(renames)
        // Arguments use the original input names because the call replaces the region in its
        // original scope. They follow the edited row order, so reordering parameters reorders the
        // arguments too.
        val arguments = edited.map { row -> inputs[row.original ?: 0].name }
        val call = language.renderCall(name, arguments, isMethod, isAsync)

        // The expression case is checked first, so an expression region is replaced by the bare
        // call even when the other flags are set.
        val replacement = when {
            region.expression != null -> call
            outputsAsReturn -> "return $call${language.statementTerminator}"
            blockYieldsValue -> call
            flow.outputs.isEmpty() -> "$call${language.statementTerminator}"
            else -> language.renderAssignment(
                flow.outputs, call,
                declaredHere = flow.declared.size == flow.outputs.size,
                mutable = flow.writtenAfter.isNotEmpty(),
            ) ?: return Outcome(title, emptyList(), blocked =
                "${flow.outputs.joinToString(" and ") { "`$it`" }} all change and are read after; a ${language.title} function gives back one value.")
        }

        // Outputs must be declared either all inside the selection or all before it.
        if (flow.outputs.size > 1 && flow.declared.isNotEmpty() && flow.declared.size != flow.outputs.size) {
            // This check runs only after the replacement has been rendered, so an error from
            // renderAssignment is reported first.
            return Outcome(title, emptyList(), blocked =
                "Some of ${flow.outputs.joinToString(", ") { "`$it`" }} are declared in the selection and some before it; select so that all or none are.")
        }

        // An expression with no extra statements becomes the function's expression body.
        val block: FunctionSpec
        if (region.expression != null && extraStatements.isEmpty()) {
            block = FunctionSpec(
                name = name,
                parameters = edited.map { ParameterSpec(it.name, it.type.ifEmpty { null }) },
                returns = if (hasTypedExpression()) null else returnType,
                expression = body,
                method = isMethod, async = isAsync, static = isStatic,
            )
        } else {
            val statements = buildList {
                extraStatements.forEach { add("$indentUnit$it") }
                if (region.expression != null) add("$indentUnit${language.renderReturn(listOf(body))}")
                else {
                    // The body is re-indented relative to the line of the first statement.
                    addAll(IndentKit.prefixLines(body, source.indentOf(region.statements.first()), indentUnit))
                    if (flow.outputs.isNotEmpty()) {
                        // Outputs are returned under their new names, because the body was
                        // rewritten with the renames.
                        add("$indentUnit${language.renderReturn(flow.outputs.map { renames[it] ?: it })}")
                    }
                }
            }
            block = FunctionSpec(
                name = name,
                parameters = edited.map { ParameterSpec(it.name, it.type.ifEmpty { null }) },
                returns = returnType,
                body = statements,
                method = isMethod, async = isAsync, static = isStatic,
            )
        }
        // Each non-blank line of the declaration takes the anchor's indentation; blank lines stay empty.
        val newFunction = language.renderFunction(block, indentUnit)
            .map { line -> if (line.isBlank()) "" else declarationIndent + line }

        val change = ChangeBuilder(Origin.Syntax(language.title), ChangeGroup("extract", GroupKind.CODE, title))
        if (anchor != null) {
            // The two newlines leave a blank line between the anchor and the new declaration.
            change.insertAt(source.path, sourceText, source.endOffset(anchor), "\n\n${newFunction.joinToString("\n")}", ChangeKind.DECLARATION)
        } else {
            // Without an anchor, insert before the outermost top-level node that holds the region.
            val anchorNode = region.statements.firstOrNull() ?: region.expression!!
            // This takes the last ancestor that sits in the root, and throws if none does.
            val enclosing = source.ancestors(anchorNode).last { it.parent?.nodeType == source.parsed.rootType }
            // Inserting at the start of the line puts the declaration above any indentation before
            // the enclosing node.
            val lineAtEnd = IndentKit.lineStart(source.content, source.startOffset(enclosing))
            change.insertAt(source.path, sourceText, lineAtEnd, "${newFunction.joinToString("\n")}\n\n", ChangeKind.DECLARATION)
        }
        // The insertion and this replacement are both given offsets into the same base text.
        change.addEdit(source.path, sourceText, region.start, region.end, replacement)
        return Outcome(title, contributions = listOf(change.toContribution()))
    }

    /** Returns the region's text with every use of a renamed name rewritten. */
    private fun applyRenames(renames: Map<String, String>): String {
        val text = source.content.substring(region.start, region.end)
        // With no renames the region text is returned unchanged.
        if (renames.isEmpty()) return text
        val scope = region.expression?.let { listOf(it) } ?: region.statements
        val hits = scope.flatMap { node -> NameUseFinder.collectUses(node, source.parsed, language) }
            .filter { use -> use.name in renames }
            .sortedBy { it.start }
        // Hits must be sorted, non-overlapping and inside the region, because the text between
        // them is copied from the previous end. For example, "a + b" with a renamed to x becomes
        // "x + b".
        var previous = region.start
        return buildString {
            for (hit in hits) {
                append(source.content, previous, hit.start)
                // A shorthand property keeps its key and takes the new name as its value.
                val shorthand = hit.node.typeName == "shorthand_property_identifier"
                // For example, `{ a }` with a renamed to x becomes `{ a: x }`, so the object keeps
                // its key.
                append(if (shorthand) "${hit.name}: ${renames.getValue(hit.name)}" else renames.getValue(hit.name))
                previous = hit.end
            }
            append(source.content, previous, region.end)
        }
    }
}
