/*
 * Checks TextReplaceSearch over three files that are written fresh on each find. The tests cover
 * regex matching, whole-word matching, and the retry of a quoted query without its quotes.
 */
package app.refactor

import com.altatix.refactor.replace.ReplaceQuery
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TextReplaceSearchTest {
    @TempDir
    lateinit var root: Path

    private fun find(query: ReplaceQuery) = runBlocking {
        mapOf(
            "src/Main.kt" to "val count = 1\nfun countAll() = count + 2\n",
            "lib/Util.kt" to "val count = 3\n",
            "docs/notes.md" to "say hello to count\n",
        ).forEach { (path, text) ->
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        // The reader returns null for any path that is not a regular file.
        TextReplaceSearch(FileWalker()).searchWithQuoteFallback(root, query, emptyMap()) { path ->
            root.resolve(path).toFile().takeIf { it.isFile }?.readText()
        }
    }

    @Test
    fun `a regular expression finds its matches by file and line`() {
        val found = find(ReplaceQuery("count = (\\d)", "", regex = true))
        assertEquals(2, found.matches)
        assertEquals(listOf("lib/Util.kt", "src/Main.kt"), found.files.map { it.path })
        assertEquals(1, found.files[0].lines.single().line)
    }

    @Test
    fun `whole words leave out longer names`() {
        // The whole-word matches are `count` twice in Main.kt, once in Util.kt and once in the
        // notes. `countAll` is not counted.
        assertEquals(4, find(ReplaceQuery("count", "", wholeWords = true)).matches)
    }

    @Test
    fun `a quoted text with no match is searched without its quotes`() {
        // Nothing contains the quoted `"countAll"`, so the search retries with `countAll`, finds
        // one match and sets a message. The unquoted query needs no retry and sets none.
        val found = find(ReplaceQuery("\"countAll\"", ""))
        assertEquals(1, found.matches)
        assertNotNull(found.message)
        assertNull(find(ReplaceQuery("countAll", "")).message)
    }
}
