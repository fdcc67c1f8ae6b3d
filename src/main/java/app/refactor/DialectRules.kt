package app.refactor

/**
 * The naming rules of one language: which files it reads, whether names can be reached
 * dynamically, whether a name may be written, and which name lies under a caret.
 */
interface DialectRules {

    /** The file extensions, lowercase and without the dot. */
    val extensions: Set<String>

    /** True where code can reach a name by its text (a string key, an attribute lookup). */
    val dynamic: Boolean

    /** Null when [name] may be written as a name, otherwise the message telling why not. */
    fun toSafeName(name: String): String?

    /** The start and text of the name at or just before [offset] in [text], or null. */
    fun locateToken(text: String, offset: Int): Pair<Int, String>?
}
