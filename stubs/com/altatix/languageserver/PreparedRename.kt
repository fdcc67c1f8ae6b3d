// Stand-in for the maker's language-server module: a server's answer to "can this be renamed?".
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

/**
 * The [range] of the name to rename and the [placeholder] text the server suggests; either is null
 * when the server leaves it to the client (the name at the caret).
 */
data class PreparedRename(val range: Range?, val placeholder: String?)
