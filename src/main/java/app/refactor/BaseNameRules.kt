package app.refactor

/**
 * Identifier rules shared by the dialects: a letter or underscore opens the name, and letters,
 * digits and underscores carry it on (some dialects add a little more - see the hooks below).
 * Dialects differ mostly in their **keywords**, so a subclass mostly just hands over its own
 * word list.
 *
 * This base also turns a cursor offset into the identifier under it.
 *
 * @property title How this dialect is called in any problem message.
 * @property keywords Every word the grammar reserves.
 */
abstract class BaseNameRules(
    open val title: String,
    override val extensions: Set<String>,
    private val keywords: Set<String>,
    override val dynamic: Boolean = false,
) : DialectRules {

    /** Any characters fine at the start of a name, besides a letter and `_`. */
    protected open val startExtras: Set<Char> = emptySet()

    /** Any fine in the rest of one, besides a letter, a digit and `_` — and those of
     * [startExtras]. */
    protected open val partExtras: Set<Char> = emptySet()

    /** The character that wraps a verbatim name; null when the dialect has none. */
    protected open val quote: Char? = null

    /** Whether a code point may open a name. */
    private fun isStartChar(codePoint: Int): Boolean =
        codePoint == '_'.code || Character.isLetter(codePoint) ||
                (Character.isBmpCodePoint(codePoint) && codePoint.toChar() in startExtras)

    /** Whether a code point may appear in the rest of a name. */
    private fun isPartChar(codePoint: Int): Boolean =
        codePoint == '_'.code || Character.isLetterOrDigit(codePoint) ||
                (Character.isBmpCodePoint(codePoint) &&
                        (codePoint.toChar() in startExtras || codePoint.toChar() in partExtras))

    /**
     * Returns null when the name is accepted, otherwise the message to show. An empty name gets a
     * message, never null.
     */
    override fun toSafeName(name: String): String? {
        if (name.isEmpty()) return "A name cannot be empty."
        // A name wrapped in the quote, with no quote or line break inside, is accepted as it stands.
        quote?.let { marker ->
            if (name.length > 2 && name.first() == marker && name.last() == marker &&
                name.drop(1).dropLast(1).none { it == marker || it == '\n' }
            ) return null
        }
        // Read whole code points so a letter outside the BMP, stored as two UTF-16 units, is
        // judged as one character.
        val starting = name.codePointAt(0)
        if (!isStartChar(starting)) return "A $title name cannot start with `${String(Character.toChars(starting))}`."
        // The first code point is checked again here; this passes, because every start character
        // is also a part character.
        var index = 0
        while (index < name.length) {
            val codePoint = name.codePointAt(index)
            if (!isPartChar(codePoint)) return "A $title name cannot hold `${String(Character.toChars(codePoint))}`."
            index += Character.charCount(codePoint)
        }
        // Exact, case-sensitive match: `Type` is not rejected when only `type` is reserved.
        return if (name in keywords) "`$name` is a $title keyword." else null
    }

    /**
     * Returns the offset where the identifier starts and its text, or null when the caret touches
     * none.
     */
    override fun locateToken(text: String, offset: Int): Pair<Int, String>? {
        if (text.isEmpty()) return null
        // The text length itself is a valid caret position, just after the last character.
        val clamped = offset.coerceIn(0, text.length)
        // Never cut through a pair of UTF-16 units.
        var position = clamped
        // A caret between a high and a low surrogate is moved onto the high one.
        if (position in 1..text.lastIndex && text[position].isLowSurrogate() && text[position - 1].isHighSurrogate()) {
            position -= 1
        }
        // The caret just after the last letter of a word belongs to that word.
        if ((position == text.length || !isPartChar(text.codePointAt(position))) &&
            position > 0 && isPartChar(text.codePointBefore(position))) {
            // Example: in "foo bar" with the caret at 3, the position steps back to 2, so the
            // result is 0 to "foo".
            position -= Character.charCount(text.codePointBefore(position))
        }
        if (position >= text.length || !isPartChar(text.codePointAt(position))) return null
        var start = position
        var end = position
        while (start > 0 && isPartChar(text.codePointBefore(start))) {
            start -= Character.charCount(text.codePointBefore(start))
        }
        while (end < text.length && isPartChar(text.codePointAt(end))) end += Character.charCount(text.codePointAt(end))
        // Skip leading code points that cannot open a name.
        while (start < end && !isStartChar(text.codePointAt(start))) start += Character.charCount(text.codePointAt(start))
        return if (start < end) start to text.substring(start, end) else null
    }
}
