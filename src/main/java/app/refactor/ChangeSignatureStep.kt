/*
 * Builds the change-signature card for one resolved method and turns the form's values into edits.
 * Parameter names, labels, types, defaults and the return type are read from the syntax tree once,
 * at construction. They serve both as form defaults and as the baseline that later renames and
 * rows are compared with. apply first checks the signature with problem. It then rewrites the
 * declaration and every override into one change group, rewrites each call into a second group,
 * and renames the other found places when the name changes. Calls it cannot rewrite and removed
 * parameters still in use become warnings rather than failures.
 */
package app.refactor

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.ParameterRow
import com.altatix.refactor.operation.CallSite
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.signature.CallRewrite
import com.altatix.refactor.signature.Override
import com.altatix.refactor.signature.Signature

/**
 * Changes a method's signature: its declaration, the declarations of
 * its overrides and its calls.
 */
class ChangeSignatureStep(
    private val resolved: ResolvedSymbol,
    private val calls: List<CallSite>,
    private val foundPlaces: List<FoundPlace>,
    /**
     * Methods overriding the one being changed.
     */
    private val overrides: List<Override>,
    private val certain: Boolean,
    private val foundBy: String,
    private val texts: AsyncTextCache,
    private val registry: ValidatorRegistry = ValidatorRegistry.default,
) : OperationStep {

    override val kind = OperationKind.CHANGE_SIGNATURE

    private val file = resolved.file
    private val language = file.grammar
    /**
     * The method's current name, used for the title, as the name field's default and to spot
     * callees that spell it.
     */
    private val name = file.textOf(resolved.symbol)

    /**
     * Declaration order: index i here is index i in oldNames, labels and rows, and row.original
     * and signature.renamed refer to these indices.
     */
    private val parameterNodes = language.getParameters(resolved.method, file.parsed)
    private val oldNames = parameterNodes.map { file.textOf(it.name) }

    /** The label of each parameter, `_` where it has none. */
    private val labels = parameterNodes.map { it.label ?: "_" }

    /**
     * This strips the leading ":" of a return-type annotation. With no return type, the value is
     * "".
     */
    private val returnType = language.getReturnType(resolved.method)
        ?.let { file.textOf(it).removePrefix(":").trim() }
        .orEmpty()

    /**
     * Each row remembers its old index in `original`, so later checks can tell kept parameters
     * from new ones.
     */
    private val rows = parameterNodes.mapIndexed { i, node ->
        ParameterRow(
            id = "p$i",
            name = oldNames[i],
            type = node.type.orEmpty(),
            default = node.default?.let { file.textOf(it) }.orEmpty(),
            original = i,
        )
    }

    override val subject get() = "method `$name`"

    override val range: TextRange
        get() {
            // For "fun f(a: Int): Int { }" the range runs from "fun" up to the "{".
            val start = file.startOffset(resolved.method)
            // The range covers the header only, ending where the body starts, or at the method's
            // end if it has none.
            val end = language.getFunctionBody(resolved.method)
                ?.let { file.startOffset(it) }
                ?: file.endOffset(resolved.method)
            return file.lineTable.rangeOf(start, end)
        }

    /**
     * Built anew on each read, from the same rows and counts.
     */
    override val fields: List<FormField> get() = buildList {
        add(FormField.Name("name", "Name", name, suggestions = listOf(name)))
        add(FormField.Parameters("parameters", "Parameters", rows, language.typed))
        // Only typed languages ask for a return type. The placeholder says whether leaving it
        // blank means inferred.
        if (language.typed) {
            add(FormField.Text(
                "returns", "Returns", returnType,
                placeholder = if (language.infersTypes()) "inferred" else "the type it gives back",
            ))
        }

        // This counts files rather than calls. Five calls spread over two files read "5 in 2
        // files".
        val sitesIn = calls.map { it.file.path }.distinct().size
        // The "found by" item is marked info when the match is certain and warn otherwise.
        add(FormField.Facts(
            "facts",
            listOfNotNull(
                FormItem("calls", "${calls.size} in $sitesIn ${if (sitesIn == 1) "file" else "files"}"),
                if (overrides.isNotEmpty()) FormItem("overrides", overrides.size.toString()) else null,
                FormItem("found by", foundBy, if (certain) "info" else "warn"),
            )
        ))
    }

    override suspend fun apply(input: SettingsReader): Outcome {
        // A blank entry keeps the old name.
        val newName = input.getString("name", name).trim().ifEmpty { name }

        // With no parameters value in the input, the rows read from the declaration are used
        // unchanged.
        val signature = Signature(
            name = newName,
            rows = input.getParameterRows("parameters", rows),
            returns = input.getString("returns", returnType).trim(),
        )

        val title = "Change signature of $name"
        // A failed check returns the title and the message with no changes at all.
        problem(signature)?.let { return Outcome(title, emptyList(), blocked = it) }

        // Certain matches are labelled with the language's syntax origin; others are marked as
        // text-search results of possible certainty.
        val origin = if (certain) Origin.Syntax(language.title) else Origin.TextSearch
        val certainty = if (certain) Certainty.CERTAIN else Certainty.POSSIBLE

        // The declaration always comes from the syntax tree, while call edits take the text-search
        // origin when the match is not certain.
        val declaration = ChangeBuilder(
            Origin.Syntax(language.title),
            ChangeGroup("signature", GroupKind.CODE, "Signature of $name"),
        )

        // Call rewrites and renamed found places all go into this one calls group.
        val sites = ChangeBuilder(origin, ChangeGroup("calls", GroupKind.CALLS, "Calls of $name"))
        val warnings = mutableListOf<String>()

        /* Calls made from inside the method's own body. */
        val body = language.getFunctionBody(resolved.method)
        // A call counts as inside the body when its whole range, ends included, lies within the
        // body. With no body, no call qualifies.
        val bodyCalls = calls.filter {
            // The call must be in the same file and lie wholly within the body's offsets.
            it.file.path == file.path && body != null
                && it.file.startOffset(it.call) >= file.startOffset(body)
                && it.file.endOffset(it.call) <= file.endOffset(body)
        }

        /* Where the arguments of those calls are written. */
        val calledHere = bodyCalls.mapNotNull {
            val arguments = it.file.grammar.getArgumentList(it.call)
            // This is a half-open range, with the end offset excluded.
            if (arguments != null) it.file.startOffset(arguments) until it.file.endOffset(arguments) else null
        }

        // Returns the removed parameters the body still reads, which become the warning below.
        val stillReadInBody = SignatureRewriter.rewriteSignature(
            resolved.method, resolved.symbol, file, resolved.text, signature, declaration, calledHere,
        )

        if (stillReadInBody.isNotEmpty()) {
            // For ["a", "b"] the warning reads "`a`, `b` are taken out but still read in the body
            // of `f`."
            warnings += "${stillReadInBody.joinToString(", ") { "`$it`" }} " +
                "${if (stillReadInBody.size == 1) "is" else "are"} taken out but still read in the body " +
                "of `$name`."
        }

        /*
         * Overrides get the same signature; parameters they still read
         * are reported.
         */
        for (override in overrides) {
            // Overrides share the declaration builder, so their edits land in the same signature
            // group.
            val stillRead = SignatureRewriter.rewriteSignature(
                override.function, override.name, override.file, override.base, signature, declaration,
            )
            if (stillRead.isNotEmpty()) {
                warnings += "${stillRead.joinToString(", ") { "`$it`" }} " +
                    "still read in the override in ${override.file.path}."
            }
        }

        /* Old name to new name for every parameter that is renamed. */
        val renamedOld = buildMap {
            // renamed pairs an index with the row's name as submitted.
            for ((index, newText) in signature.renamed) {
                // Indices past the old parameters belong to new rows and are skipped, as are names
                // left unchanged.
                if (index in oldNames.indices && oldNames[index] != newText) put(oldNames[index], newText)
            }
        }

        for (site in calls) {
            // Only calls inside the method's own body can pass its parameters as arguments, so
            // only their argument text follows the parameter renames.
            val values = { row: ArgumentNode ->
                if (site in bodyCalls) rewriteArgument(site, row, renamedOld) else site.file.textOf(row.value)
            }

            // A refused call gets a warning naming its line and file and receives no edits.
            when (val outcome = CallRewrite.rewriteCall(site, oldNames, labels, signature, values)) {
                is CallRewrite.Result.Refused -> warnings += "The call on line " +
                    "${site.file.lineNumber(site.file.startOffset(site.call))} of ${site.file.path} " +
                    "stays as it is: ${outcome.reason}."

                is CallRewrite.Result.Written -> rewriteCall(site, outcome, newName, sites, certainty)
            }
        }

        /* The other found places of the name are renamed too. */
        if (newName != name) {
            for (place in foundPlaces) {
                // Each place's whole range is replaced by the new name, using that file's loaded
                // text as the base.
                sites.addEdit(place.path, texts.loadText(place.path), place.range.start, place.range.end, newName,
                    ChangeKind.CODE, certainty)
            }
        }

        // Builders with no edits are dropped, so an unchanged signature yields an outcome with no
        // contributions.
        return Outcome(
            title,
            listOf(declaration, sites).filterNot { it.isEmpty() }.map { it.toContribution() },
            warnings,
        )
    }

    /**
     * A reason the change cannot be applied, if there is one.
     */
    private fun problem(signature: Signature): String? {
        // A file type with no validator skips both name checks below.
        val dialect = registry.forPath(file.path)

        // A non-null result from toSafeName is the message to show.
        dialect?.toSafeName(signature.name)?.let { return it }

        // Empty names are rejected before the duplicate check, so two blank rows report a missing
        // name and not a duplicate.
        if (signature.rows.any { it.name.isEmpty() }) return "Every parameter needs a name."

        // The first invalid parameter name is reported, prefixed with that parameter's name.
        if (dialect != null) signature.rows.firstNotNullOfOrNull { row ->
            dialect.toSafeName(row.name)?.let { "Parameter ${row.name}: $it" }
        }?.let { return it }

        // For names ["a", "b", "a"] there are 2 distinct names against 3 rows, so the change is
        // refused.
        if (signature.rows.map { it.name }.distinct().size != signature.rows.size) {
            return "Two parameters have the same name."
        }

        // Parameters without a type are refused only in typed languages that do not support
        // varargs.
        signature.rows.firstOrNull { row ->
            language.typed && !language.infersTypes() && row.type.isEmpty()
        }?.let { return "Give `${it.name}` a type." }

        /*
         * A new parameter needs a value for every call that already
         * exists, or a default.
         */
        val undefined = signature.rows.firstOrNull { row ->
            row.original == null && row.value.isEmpty() && row.default.isEmpty() && calls.isNotEmpty()
        }

        // With 3 calls, this reads "the value the 3 existing calls pass".
        if (undefined != null) return "Give `${undefined.name}` the value the ${calls.size} existing " +
            "${if (calls.size == 1) "call passes" else "calls pass"}."

        // Null means the signature may be applied.
        return null
    }

    /**
     * The argument's source text with renamed parameter names replaced
     * by their new names.
     *
     * Only the names are touched: the rest of the text stays as the call
     * has it.
     */
    private fun rewriteArgument(site: CallSite, node: ArgumentNode, map: Map<String, String>): String {
        val siteFile = site.file

        // Only uses of renamed parameters are kept; other names in the argument stay as written.
        val uses = NameUseFinder.collectUses(node.value, siteFile.parsed, siteFile.grammar)
            .filter { it.name in map }

        return buildString {
            // The uses are sliced in order, so they must be ascending and must not overlap. With
            // no uses, the argument's text comes back unchanged.
            var from = siteFile.startOffset(node.value)
            for (use in uses) {
                append(siteFile.content, from, use.start)
                // getValue cannot miss here, because uses were filtered to names in the map.
                append(map.getValue(use.name))
                // For argument "x + y" at offsets 40 to 45 with x renamed to z, the text before 40
                // is empty, "z" is added, and the slice from 41 adds " + y", giving "z + y".
                from = use.end
            }
            append(siteFile.content, from, siteFile.endOffset(node.value))
        }
    }

    private fun rewriteCall(
        site: CallSite,
        written: CallRewrite.Result.Written,
        newName: String,
        changes: ChangeBuilder,
        certainty: Certainty,
    ) {
        val siteFile = site.file
        // The call's own file grammar is used, since a call may sit in a file other than the
        // declaration.
        val language = siteFile.grammar

        /* The callee is renamed where its text holds the old name as a word. */
        if (siteFile.textOf(site.name) != newName &&
            WordSearch.findWholeWordIndices(siteFile.textOf(site.name), name).isNotEmpty()
        ) {
            // The whole callee name range is replaced by the new name, and only when the callee
            // text holds the old name as a whole word.
            changes.addEdit(siteFile.path, site.base, siteFile.startOffset(site.name), siteFile.endOffset(site.name),
                newName, ChangeKind.CODE, certainty)
        }

        /*
         * An argument list inside parentheses is replaced between them;
         * only a call that has none is given some.
         */
        val argumentList = language.getArgumentList(site.call)
        // A trailing argument is one written after the call rather than inside its list.
        val trailing = language.getArguments(site.call, siteFile.parsed).firstOrNull { it.trailing }

        if (argumentList != null) {
            // The argument list's offsets include both parentheses, so +1 and -1 keep only the text between
            // them. For "(a, b)" at offsets 10 to 16, this reads 11 to 15, which is "a, b".
            val inside = siteFile.content.substring(siteFile.startOffset(argumentList) + 1, siteFile.endOffset(argumentList) - 1)
            // An unchanged argument list produces no edit, so calls that keep their arguments add
            // nothing to the plan.
            if (inside != written.inside) {
                changes.addEdit(siteFile.path, site.base, siteFile.startOffset(argumentList) + 1, siteFile.endOffset(argumentList) - 1,
                    written.inside, ChangeKind.CODE, certainty)
            }
        } else if (written.inside.isNotEmpty() || written.trailingMoves) {
            // A call written without parentheses gets a new "(...)" after the resolved scope. If
            // no scope resolves, no list is inserted.
            language.calleeOf(site.call)?.let { callee ->
                changes.addEdit(siteFile.path, site.base, siteFile.endOffset(callee), siteFile.endOffset(callee),
                    "(${written.inside})", ChangeKind.CODE, certainty)
            }
        }

        /* A trailing argument that moves into the list is removed from after the call. */
        if (written.trailingMoves && trailing != null) {
            // The deletion starts at the list's closing parenthesis, or after the callee when no
            // list existed. Without either, the method returns and the argument stays.
            val closing = argumentList?.let { siteFile.endOffset(it) }
                ?: language.calleeOf(site.call)?.let { siteFile.endOffset(it) }
                ?: return
            // This deletes from the closing point to the end of the trailing argument, taking any
            // text between them as well. If neither parentheses nor a scope is found, no list took
            // the argument, so it stays.
            changes.addEdit(siteFile.path, site.base, closing, siteFile.endOffset(trailing.node),
                "", ChangeKind.CODE, certainty)
        }
    }
}
