package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.signature.Override

/** Change signature of a method, updating its call sites and resolvable overrides. */
class ChangeSignatureOperation : OperationProvider {
    override val kind: OperationKind = OperationKind.CHANGE_SIGNATURE

    override fun createOffer(parsed: ParsedSource, codeSpot: CodeSpot): Offer? {
        // Returns null, so no offer is made, when the caret is not on an identifier.
        val (target, _) = ResolvedSymbol.finder.findIdentifier(parsed, codeSpot, allowAnonymous = true) ?: return null
        return Offer(kind, "Change signature of `${parsed.textOf(target)}`")
    }

    override suspend fun prepareOperation(
        parsed: ParsedSource,
        codeSpot: CodeSpot,
        session: FileScope,
    ): OperationStep {
        val (target, declared) = ResolvedSymbol.finder.findIdentifier(parsed, codeSpot, allowAnonymous = true)
            ?: throw RefactorException(422, "Put the caret on a method, its name or a call of it.")
        val searcher = CallSiteResolver(session.treeRef)
        val resolved = ResolvedSymbol.finder.resolve(parsed, target, declared, codeSpot.buffers, session, searcher)
        val places = session.engine.resolvePlaces(resolved.position, includeDeclaration = false)
        val callSites = places.places
            .filterNot { it.path == resolved.file.path && it.range.start == resolved.file.startOffset(resolved.symbol) }
        val (certainSites, possibleSites) = searcher.findCallSites(callSites)
        val overrides = session.engine.findReferences(resolved.position).mapNotNull { place ->
            val view = searcher.parse(place.path) ?: return@mapNotNull null
            val name = view.nodeCovering(place.range.start, place.range.end).takeIf { it.children().isEmpty() }
                ?: return@mapNotNull null
            val enclosing = view.grammar.getDeclaration(name)
                ?.let { view.grammar.unwrapDeclaration(it) }
                ?.takeIf { view.grammar.isFunction(it) } ?: return@mapNotNull null
            // The resolved method is left out so it is not treated as its own override. The view is a
            // second parse of the file, so the two are compared by position.
            if (view.path == resolved.file.path && view.startOffset(enclosing) == resolved.file.startOffset(resolved.method)) return@mapNotNull null
            Override(view, session.treeRef.loadText(view.path), enclosing, name)
        }
        // Possible call sites that are the name of a resolved override are dropped.
        val resolvedOverrides = overrides.map { it.file.path to it.file.startOffset(it.name) }.toSet()
        val otherPlaces = possibleSites.filterNot { (it.path to it.range.start) in resolvedOverrides }
        return ChangeSignatureStep(resolved, certainSites, otherPlaces, overrides,
            places.certain, places.source, session.treeRef)
    }
}
