// Stand-in for the maker's language-server module: the text edits a plan makes to one document.
package com.altatix.languageserver

import org.eclipse.lsp4j.TextEdit

/** The [edits] to the document at [uri], in the positions of its text before this step. */
data class DocumentEdits(val uri: String, val edits: List<TextEdit>) : WorkspacePlan.Step
