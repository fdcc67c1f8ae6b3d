/*
 * Checks two rename paths that depend on a language server. In the first, the server command
 * cannot be started: prepareRename fails with status 503 and names the command, while PlaceSearch
 * still finds the uses by plain name search and marks them uncertain. In the second, a C folder
 * has a compile_commands.json, and the very first rename must already reach the header and the
 * other source file.
 */
package app.refactor

import app.FolderChangeWriter
import app.ServerHost
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.refactor.symbols.SymbolAt
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RenameServiceTest {
    private val source = "def greet(name):\n    return \"hi \" + name\n\n\ngreet(\"x\")\n"

    @Test
    fun `a server that is not installed gives 503 and the cards fall back to name search`(@TempDir folder: Path) = runBlocking {
        Files.writeString(folder.resolve("a.py"), source)
        val serverHost = ServerHost(folder)
        // The Python table entry, with a command no one has installed.
        val missing = SearchConfig("missing", "Python", listOf("no-such-language-server"), mapOf("py" to "python"))
        // `Host by serverHost` forwards every member except configFor, so every path gets the
        // unrunnable config.
        val host = object : Host by serverHost {
            override fun configFor(path: String) = missing
        }
        val refactor = RenameRefactor(host)
        val refused = assertThrows<RefactorException> {
            runBlocking { RenameService(refactor, ValidatorRegistry.default).prepareRename(folder, SymbolTarget("a.py", source, 0, 5)) { null } }
        }
        assertEquals(503, refused.statusCode)
        assertTrue("no-such-language-server" in refused.message)

        val search = PlaceSearch(UsageFinder(refactor), ReferenceFinder(FileWalker()))
        // The cache is seeded with a.py's text. Other paths are read from the folder, with null
        // when the read fails.
        val texts = AsyncTextCache(mapOf("a.py" to source)) { runCatching { Files.readString(folder.resolve(it)) }.getOrNull() }
        val places = search.resolvePlaces(SymbolAt(folder, "a.py", source, 0, 5, texts), true)
        assertEquals("Name search", places.source)
        assertFalse(places.certain)
        // Start 4 is where `greet` begins in `def greet`.
        assertTrue(places.places.any { it.path == "a.py" && it.range.start == 4 })
    }

    @Test
    fun `the first rename in a C folder waits until clangd has indexed the other files`(@TempDir folder: Path) = runBlocking {
        val main = "#include \"util.h\"\n\nint main(void) {\n    return clamp_value(12);\n}\n"
        Files.writeString(folder.resolve("util.h"), "int clamp_value(int value);\n")
        Files.writeString(folder.resolve("util.c"), "#include \"util.h\"\n\nint clamp_value(int value) { return value; }\n")
        Files.writeString(folder.resolve("main.c"), main)
        // Only the two `.c` files are listed, each with the folder as its directory. util.h is
        // reached only through their `#include`.
        val commands = listOf("util.c", "main.c").joinToString(",") { """{"directory": "$folder", "file": "$it", "command": "cc -c $it"}""" }
        Files.writeString(folder.resolve("compile_commands.json"), "[$commands]")
        val host = ServerHost(folder)
        try {
            val renamed = RefactorService(host, FolderChangeWriter { folder })
                .rename(RenameRequest("main.c", main, 3, 12, "limit_value", options = RenameOptionsRequest(dynamic = false)))
            assertEquals(setOf("main.c", "util.c", "util.h"), renamed.plan.files.map { it.path }.toSet())
        } finally {
            // The host's folder is cleared in `finally`, so this runs even when the rename or the
            // assertion fails.
            host.folder = null
        }
    }
}
