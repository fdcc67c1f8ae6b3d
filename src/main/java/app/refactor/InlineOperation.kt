/*
 * Builds the inline refactoring for the local variable or method under the caret. Both createOffer
 * and prepareOperation resolve the target through InlineTarget.resolve, and a null target yields
 * no offer or a 422 error. Local variables go straight to InlineVariableOperation. Methods go
 * through inlineFunction, which resolves the declaration, requires a single-expression body and
 * rejects self-references. It then splits the remaining references into calls, import uses and
 * other uses, and packs them into InlineMethod.
 */
package app.refactor

import com.altatix.refactor.delete.ImportPlace
import com.altatix.refactor.inline.InlineTarget
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.server.FoundPlace

class InlineOperation : OperationProvider {
    override val kind = OperationKind.INLINE

    /**
     * The offer title quotes the source text of the variable's declaration or the method's name.
     */
    override fun createOffer(source: ParsedSource, spot: CodeSpot): Offer? =
        when (val target = InlineTarget.resolve(source, spot)) {
            null -> null
            is InlineTarget.Local -> Offer(kind, "Inline variable `${source.textOf(target.declaration)}`")
            is InlineTarget.Function -> Offer(kind, "Inline method `${source.textOf(target.name)}`")
        }

    override suspend fun prepareOperation(
        source: ParsedSource,
        spot: CodeSpot,
        fileScope: FileScope,
    ): OperationStep {
        // The file text is loaded before the target is resolved, but only the local-variable
        // branch uses it.
        val base = fileScope.treeRef.loadText(source.path)
        return when (val target = InlineTarget.resolve(source, spot)) {
            null -> throw RefactorException(
                422, "Put the caret on a local variable or a method to inline.",
            )
            is InlineTarget.Local -> InlineVariableOperation(source, base, target)
            is InlineTarget.Function -> inlineFunction(source, spot, target, fileScope)
        }
    }

    private suspend fun inlineFunction(
        file: ParsedSource,
        spot: CodeSpot,
        function: InlineTarget.Function,
        fileScope: FileScope,
    ): OperationStep {
        val calls = CallSiteResolver(fileScope.treeRef)
        val resolved = ResolvedSymbol.finder.resolve(
            source = file,
            node = function.name,
            isResolved = function.declared,
            bindings = spot.buffers,
            scope = fileScope,
            resolver = calls,
        )
        val grammar = resolved.file.grammar
        val decl = resolved.method
        // A null result means the body is not a single expression, so a 422 error is raised.
        val body = grammar.singleExpression(decl) ?: throw RefactorException(
            422,
            "Inline takes a method whose body gives back one expression; " +
                "`${resolved.file.textOf(resolved.symbol)}` does more than that.",
        )
        val everywhere = fileScope.engine.resolvePlaces(resolved.position, includeDeclaration = false)
        // Drops the place whose start offset equals the declared symbol's start in the same file,
        // so the declaration itself is not counted as a reference.
        val references = everywhere.places.filter {
            !(it.path == resolved.file.path && it.range.start == resolved.file.startOffset(resolved.symbol))
        }
        // References lying inside the method itself mean it is recursive.
        val inside = references.filter {
            // Both range bounds are inclusive, so with the owner at 5..40, a reference at 10..20
            // in the same file is dropped from inside.
            !(
                it.path == resolved.file.path &&
                    it.range.start >= resolved.file.startOffset(resolved.owner) &&
                    it.range.end <= resolved.file.endOffset(resolved.owner)
                )
        }
        // Any dropped reference makes the list shorter, and that is taken as recursion.
        if (inside.size < references.size) {
            throw RefactorException(
                422, "`${resolved.file.textOf(resolved.symbol)}` calls itself; inlining it would never end.",
            )
        }
        // The first component holds the call sites and the second holds the places that are not
        // calls.
        val calling = calls.findCallSites(inside)
        // References that are not calls: leaf nodes belonging to an import are
        // collected as import places, all others are kept as they are.
        val retired = mutableListOf<ImportPlace>()
        val remaining = mutableListOf<FoundPlace>()
        for (place in calling.second) {
            val source = calls.parse(place.path)
            // Only a leaf node covering exactly the place's range is checked for an import use. If
            // the file fails to parse, usage is null and the place is kept as an ordinary use.
            val usage = source?.nodeCovering(place.range.start, place.range.end)
                ?.takeIf { it.children.isEmpty() }
                ?.let { source.grammar.findImportUse(it) }
            if (source != null && usage != null) {
                retired += ImportPlace(source, fileScope.treeRef.loadText(place.path), usage)
            }
            if (usage == null) {
                remaining += place
            }
        }
        val base = fileScope.treeRef.loadText(resolved.file.path)
        return InlineMethod(
            context = resolved.file,
            text = base,
            declaration = decl,
            owner = resolved.owner,
            body = body,
            calls = calling.first,
            otherUses = remaining,
            imports = retired,
            certain = everywhere.certain,
            // When the caret is on a call rather than the declaration, pick out that call.
            inlineOnly = function.takeIf { !it.declared }
                ?.let { target -> calling.first.firstOrNull {
                    // A call matches when it is in the caret's file and starts at the same offset
                    // as the caret's name. With no match, inlineOnly stays null.
                    it.file.path == file.path && it.file.startOffset(it.name) == file.startOffset(target.name)
                } }?.name,
        )
    }
}
