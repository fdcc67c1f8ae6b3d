// Stand-in for the maker's language-server module: where a language server points from a place.
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

/** The places a server named for a question (definitions, references, implementations). */
data class NavigationResult(val targets: List<Target>) {
    /** One place: the document's [uri] and the [selectionRange] of the name there. */
    data class Target(val uri: String, val selectionRange: Range)
}
