package app.refactor

import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

/**
 * The questions the cards put about the symbol at a place: its uses, its definition, its
 * implementations and its name.
 */
interface SymbolLookup {
    /** Every place that names the symbol, with the declaration itself when [includeDeclaration]. */
    suspend fun resolvePlaces(symbol: SymbolAt, includeDeclaration: Boolean): Places

    /** Where the symbol is declared, or null when that is not known. */
    suspend fun findDefinition(symbol: SymbolAt): FoundPlace?

    /** The implementations (overrides) of the symbol. */
    suspend fun findReferences(symbol: SymbolAt): List<FoundPlace>

    /** The symbol's description (hover text), or null when there is none. */
    suspend fun getSymbolName(symbol: SymbolAt): String?
}
