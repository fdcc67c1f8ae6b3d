/*
 * Maps char indices of a text to UTF-8 byte offsets and back through a table of each index's byte
 * offset plus the end. Pure-ASCII text gets no table, and offsets pass through unchanged.
 */
package app.refactor

class Utf8OffsetMap(text: String) {
     // UTF-8 byte offset of every char index plus the end; null when the text is pure ASCII
     private val offsets: IntArray? = if (text.all { it.code < 128 }) null else buildList {
        var byteOffset = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            add(byteOffset)
            // Both chars of a surrogate pair share one start offset, and the pair takes four
            // bytes.
            if (c.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) {
                add(byteOffset)
                byteOffset += 4
                i += 2
            } else {
                byteOffset += when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    c.isSurrogate() -> 1
                    else -> 3
                }
                i++
            }
        }
        add(byteOffset)
    }.toIntArray()

     fun toByteOffset(charOffset: Int): Int {
        return offsets?.get(charOffset) ?: charOffset
    }

     fun toCharOffset(byteOffset: Int): Int {
        val off = offsets
        if (off == null) return byteOffset
        // Finds the first char index whose byte offset is at least byteOffset: for "é!", with
        // offsets [0,2,3], byte 1 gives char 1.
        var lo = 0
        var hi = off.size - 1
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (off[mid] < byteOffset) lo = mid + 1 else hi = mid
        }
        return lo
    }

}
