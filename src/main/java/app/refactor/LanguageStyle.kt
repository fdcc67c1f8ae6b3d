package app.refactor

/** What a language adds to a move: when to refuse it, a new file's header, the moved text and the import rewrites. */
interface LanguageStyle {

    /** Why the move cannot be made, or null when it can. */
    fun blockedReason(state: MoveState): String?

    /** The text placed first in a new target file, such as its package clause; "" for none. */
    fun newFileHeader(state: MoveState): String

    /**
     * The moved declaration's text as the target gets it (TypeScript adds `export`).
     * By default, it returns the text itself.
     */
    fun movedText(state: MoveState, text: String): String = text

    /** Rewrites the users' imports and fills the state's import lists and warnings. */
    fun rewriteImports(state: MoveState)
}
