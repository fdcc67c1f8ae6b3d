package app.refactor

/** How a language frames generated text: a prefix, a suffix and a wrap around each piece. */
interface LanguageStyle {

    /** Why the move cannot be made, or null when it can. */
    fun prefix(state: MoveState): String?

    /** The text to be placed immediately after the last symbol produced. */
    fun suffix(state: MoveState): String

    /**
     * Wraps the text produced by a symbol in accordance with the style of the language.
     * By default, it returns the text itself.
     */
    fun wrap(state: MoveState, text: String): String = text

    /** Lets the style act on [state]. */
    fun annotate(state: MoveState)
}
