package app.refactor

import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

/**
 * Primary/fallback [SymbolLookup] decorator.
 *
 * Delegates every call to [primary] first. If the primary lookup throws a
 * [RefactorException] whose status code is one of {422, 503, 504}, the same
 * call is retried on [fallback] and the exception is not passed to the caller.
 * A [RefactorException] with any other status code is rethrown unchanged, and
 * exceptions of other types are not caught at all.
 */
class PlaceSearch(
    declarations: SymbolLookup,
    usages: SymbolLookup,
) : SymbolLookup {
    private val primary = declarations
    private val fallback = usages

    override suspend fun resolvePlaces(symbol: SymbolAt, flag: Boolean): Places =
        withFallback { it.resolvePlaces(symbol, flag) }

    override suspend fun findDefinition(symbol: SymbolAt): FoundPlace? =
        withFallback { it.findDefinition(symbol) }

    override suspend fun findReferences(symbol: SymbolAt): List<FoundPlace> =
        withFallback { it.findReferences(symbol) }

    override suspend fun getSymbolName(symbol: SymbolAt): String? =
        withFallback { it.getSymbolName(symbol) }

    /**
     * The block may run twice, once per lookup, so it should hold only the call itself.
     */
    private suspend fun <T> withFallback(block: suspend (SymbolLookup) -> T): T =
        try {
            block(primary)
        } catch (ex: RefactorException) {
            if (ex.statusCode in retryableStatusCodes) {
                // An exception from the fallback is not caught, so it reaches the caller and the
                // primary's exception is lost.
                block(fallback)
            } else {
                // Rethrowing the same instance keeps its stack trace and status code.
                throw ex
            }
        }

    private companion object {
        val retryableStatusCodes: Set<Int> = setOf(422, 503, 504)
    }
}
