package app.refactor

/** A document as it was opened on a language server: its [uri] and the [version] of its text. */
data class DocumentIdentifier(val uri: String, val version: Int)
