/*
 * Finds whole-word occurrences of a string, where a match counts only if no letter, digit, _ or $
 * code point touches either end.
 */
package app.refactor

object WordSearch {
     fun isIdentifierChar(c: Char): Boolean {
        return c.isLetterOrDigit() || c == '_' || c == '$'
    }

     fun isIdentifierCodePoint(cp: Int): Boolean {
        return Character.isLetterOrDigit(cp) || cp == '_'.code || cp == '$'.code
    }

     fun findWholeWordIndices(
        text: String,
        word: String,
        startIndex: Int = 0,
        endIndex: Int = text.length,
    ): List<Int> {
        if (word.isEmpty()) return emptyList()
        val result = mutableListOf<Int>()
        var index = text.indexOf(word, startIndex)

        // Matches must end by endIndex, but neighbours are checked against the whole text; for
        // example, "foo foobar foo" searched for foo gives [0, 11].
        while (index >= 0 && index + word.length <= endIndex) {
            val wordCharBefore = index != 0 && isIdentifierCodePoint(text.codePointBefore(index))
            val wordCharAfter =
                index + word.length != text.length && isIdentifierCodePoint(text.codePointAt(index + word.length))

            if (!wordCharBefore && !wordCharAfter) {
                result.add(index)
                // Resuming past the match keeps results non-overlapping, while a rejected hit
                // moves on by one char.
                index = text.indexOf(word, index + word.length)
                continue
            }

            index = text.indexOf(word, index + 1)
        }
        return result
    }

}
