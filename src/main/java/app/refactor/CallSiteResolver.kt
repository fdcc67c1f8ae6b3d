package app.refactor

import com.altatix.refactor.operation.CallSite
import com.altatix.refactor.server.FoundPlace

/**
 * Turns found places into call sites. A place whose source cannot be parsed, or for which no
 * enclosing call expression is found, is returned unresolved.
 */
class CallSiteResolver(
    private val loader: AsyncTextCache,
    private val config: LanguageRegistry = LanguageRegistry.getDefault(),
    /** parsed sources by path; a path that could not be parsed is stored as null */
    private val cache: MutableMap<String, ParsedSource?> = hashMapOf(),
) {
    suspend fun parse(path: String): ParsedSource? {
        // The check uses containsKey because a failed parse is cached as null, so a plain lookup
        // would reparse that path on every call.
        if (cache.containsKey(path)) {
            return cache[path]
        }
        val text = loader.loadText(path).text
        // Any parse failure becomes null and is cached, so this resolver never retries that path.
        val parsed = runCatching { ParsedSource.create(path, text, config) }.getOrNull()
        cache[path] = parsed
        return parsed
    }

    suspend fun findCallSites(places: List<FoundPlace>): Pair<List<CallSite>, List<FoundPlace>> {
        val calls = ArrayList<CallSite>()
        val rest = ArrayList<FoundPlace>()
        // Each place ends up in exactly one of the two lists, in input order.
        for (place in places) {
            val analysis = parse(place.path)
            // The hit must be a node without children
            val hit = analysis?.nodeCovering(place.range.start, place.range.end)?.takeIf { it.children().isEmpty() }
            // Among the nearest enclosing nodes, take the call expression whose callee ends where the hit ends
            val call = if (analysis == null || hit == null) null
            else analysis.ancestors(hit).drop(1).take(4)
                .firstOrNull { n -> analysis.grammar.isCallExpression(n) && analysis.grammar.calleeOf(n)?.let { analysis.endOffset(it) == analysis.endOffset(hit) } == true }
            if (analysis != null && hit != null && call != null) {
                calls.add(CallSite(analysis, loader.loadText(place.path), call, hit))
            } else {
                rest.add(place)
            }
        }
        // The first list holds the resolved call sites and the second the places left unresolved.
        return Pair(calls, rest)
    }
}
