// Stand-in for the maker's language-server module: a language-server question that got no answer.
package com.altatix.languageserver

/** Why a language server gave no answer: its [kind], and for [Kind.REMOTE] the error [code] it sent. */
class LanguageServerFailure(
    private val failureKind: Kind,
    message: String,
    private val errorCode: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause) {

    enum class Kind {
        /** The server answered with an error; [code] holds its JSON-RPC code. */
        REMOTE,
        /** No answer within the time allowed. */
        TIMEOUT,
        /** The document changed while the server worked out the answer. */
        STALE_DOCUMENT,
        /** The position lies outside the document. */
        INVALID_POSITION,
        /** The server does not answer this kind of question. */
        UNSUPPORTED,
        /** The answer was too large to take. */
        LIMIT,
        /** The server process stopped, or never started answering. */
        STOPPED,
    }

    fun kind(): Kind = failureKind

    fun code(): Int = errorCode

    override fun toString(): String =
        if (failureKind == Kind.REMOTE) "$failureKind ($errorCode): $message" else "$failureKind: $message"
}
