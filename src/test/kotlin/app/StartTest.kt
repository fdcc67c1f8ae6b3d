/*
 * Starts the program's HTTP service before each test, writes a small folder of Kotlin, Python,
 * text and test files into a fresh temporary directory, and opens it, so every test begins with
 * that folder open. Requests go through send, which JSON-encodes the body. call reads the status
 * and a JSON body, and stream reads one JSON object per line. caret and spot turn a piece of text
 * into the zero-based line and character positions the service takes, and card chains the requests
 * that open, plan and apply a refactoring card.
 */
package app

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each job of the service, asked over HTTP of the started program, on a folder of small files. */
class StartTest {
    /**
     * One mapper serves both for encoding request bodies and for parsing replies.
     */
    private val json = jacksonObjectMapper()
    private val client = HttpClient.newHttpClient()
    /**
     * Assigned in start before each test; the first test replaces it with a server that has no
     * folder open.
     */
    private lateinit var server: HttpServer

    /**
     * JUnit injects a new directory for each test, so the files written in start never carry over
     * between tests.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Tests find their spots by searching this text, so each selected piece must occur where its
     * test expects. "count * unit" occurs once, and unusedHelper is never called. trimIndent drops
     * the final blank line, hence the added newline.
     */
    private val shop = """
        package shop

        fun price(count: Int, unit: Int): Int {
            val total = count * unit
            return total + 1
        }

        fun twice(x: Int): Int = x * 2

        fun unusedHelper(): Int = 3

        fun report(): Int {
            val a = price(2, 3) + price(4, 5)
            return twice(a + 1)
        }
    """.trimIndent() + "\n"

    /**
     * total_price occurs twice here, in the def and in the comment, which the replace and
     * prepare-rename tests count on.
     */
    private val util = "def total_price(items):\n    # total_price sums the prices\n    return sum(items)\n"

    @BeforeEach
    fun start() {
        write("src/Shop.kt", shop)
        write("util.py", util)
        write("main.py", "from util import total_price\n\nprint(total_price([]))\n")
        write("notes.txt", "See total_price.\n")
        write("tests/test_total_price.py", "from util import total_price\n\n\ndef test_total_price():\n    assert total_price([]) == 0\n")
        // Asks serve for port 0; send reads the port actually bound back from server.address.
        server = serve(null, 0)
        // Every test relies on this open having succeeded.
        assertEquals(200, call("POST", "/open", mapOf("folder" to folder.toString())).first)
    }

    @AfterEach
    fun stop() {
        server.stop(0)
    }

    private fun write(path: String, text: String) {
        // Creates the parent folders of nested paths such as tests/test_total_price.py before
        // writing.
        Files.createDirectories(folder.resolve(path).parent)
        Files.writeString(folder.resolve(path), text)
    }

    private fun read(path: String): String = Files.readString(folder.resolve(path))

    private fun send(method: String, path: String, body: Any?): HttpResponse<String> {
        // A null body goes out as no body at all, as the undo calls send it; any other body is
        // sent as JSON text.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}$path"))
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
            .build()
        return client.send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Parses every reply as JSON whatever its status, so refusals too must answer with a JSON
     * body, such as the 409 with its message.
     */
    private fun call(method: String, path: String, body: Any? = null): Pair<Int, JsonNode> =
        send(method, path, body).let { it.statusCode() to json.readTree(it.body()) }

    /**
     * Does not check the status, and skips blank lines between the JSON objects.
     */
    private fun stream(path: String, body: Any): List<JsonNode> =
        send("POST", path, body).body().lines().filter { it.isNotBlank() }.map { json.readTree(it) }

    /** The caret at the start of [selected] in [file]. */
    private fun caret(file: String, selected: String): Map<String, Any> {
        // selected must occur in the file: otherwise indexOf gives -1 and substring throws. Only
        // the first occurrence is used.
        val text = read(file)
        val before = text.substring(0, text.indexOf(selected))
        // line counts the newlines before the match, and character is the distance from the last
        // newline. For total_price in util.py, before is "def " with no newline, so line is 0 and
        // character is 4 - (-1 + 1) = 4. This is the startColumn that prepare rename reports.
        return mapOf("file" to file, "text" to text, "line" to before.count { it == '\n' },
            "character" to before.length - (before.lastIndexOf('\n') + 1))
    }

    /** The selection of [selected] in [file], or the caret at its start, for a card of [kind]. */
    private fun spot(file: String, selected: String, caret: Boolean = false, kind: String = ""): Map<String, Any> {
        // The end is worked out from the start and the selection's shape.
        val start = caret(file, selected)
        // A caret has no extent, so its end equals its start.
        val lines = if (caret) 0 else selected.count { it == '\n' }
        val last = if (caret) "" else selected.substringAfterLast('\n')
        // On a single line the end character is the start character plus the length. Across lines
        // it is the length of the last line alone: for "val total = count * unit\n    return total
        // + 1", lines is 1 and endCharacter is 20.
        val endCharacter = (if (lines == 0) start["character"] as Int else 0) + last.length
        return start + mapOf("endLine" to start["line"] as Int + lines, "endCharacter" to endCharacter, "kind" to kind)
    }

    /** Opens the card [kind] at the spot, plans it with [values] and applies the plan: the change set. */
    private fun card(kind: String, file: String, selected: String, values: Map<String, Any> = emptyMap(), caret: Boolean = false): JsonNode {
        // The card must be opened at the spot first; planning names only its kind and acts on the
        // card opened last.
        assertEquals(200, call("POST", "/operations", spot(file, selected, caret, kind)).first)
        val (status, planned) = call("POST", "/operations/$kind/plan", mapOf("values" to values))
        // Requires status 200 and no blocked text. A missing "blocked" field and a JSON null both
        // give null here, and the whole reply is printed on failure.
        assertEquals(200 to null, status to planned["blocked"]?.textValue(), planned.toString())
        // Returns the change set that apply answers with.
        return call("POST", "/plans/${planned["plan"]["id"].asText()}/apply", emptyMap<String, Any>()).second
    }

    /**
     * The caret sits on the def of total_price in util.py, so the rename starts at its
     * declaration.
     */
    private fun renameRequest(options: Map<String, Any> = emptyMap(), apply: Boolean = false) =
        caret("util.py", "total_price") + mapOf("newName" to "grand_total", "options" to options, "apply" to apply)

    @Test
    fun `calls wait for an open folder`() {
        // A new server has no folder open until /open is called.
        server.stop(0)
        server = serve(null, 0)
        val (status, refusal) = call("POST", "/find-text", mapOf("query" to "price"))
        assertEquals(409 to "Open a folder first.", status to refusal["message"].asText())
        call("POST", "/open", mapOf("folder" to folder.toString()))
        assertEquals(200, call("POST", "/find-text", mapOf("query" to "price")).first)
    }

    @Test
    fun `prepare rename gives the name, its places and the symbol, or 422`() {
        val (_, prepared) = call("POST", "/prepare-rename", caret("util.py", "total_price"))
        assertEquals("total_price", prepared["name"].asText())
        assertEquals(4, prepared["range"]["startColumn"].asInt())
        assertEquals(1, prepared["occurrences"].size())
        assertEquals("Python" to "function", prepared["server"].asText() to prepared["kind"].asText())
        assertEquals(422, call("POST", "/prepare-rename", caret("util.py", "    # total")).first)
    }

    @Test
    fun `a direct rename is applied and undone`() {
        // apply set to true writes the files at once, and the reply carries the change set that
        // undo takes.
        val (_, renamed) = call("POST", "/rename", renameRequest(mapOf("dynamic" to false), apply = true))
        assertTrue(read("main.py").contains("from util import grand_total"))
        assertTrue(read("util.py").startsWith("def grand_total(items):"))
        call("POST", "/change-sets/${renamed["changeSet"]["id"].asText()}/undo")
        assertTrue(read("main.py").contains("from util import total_price"))
    }

    @Test
    fun `related renames and the rename's progress stream one object a line, or are refused`() {
        // With the tests option the rename also offers to move the test file whose name contains
        // the old name. The last object streamed marks completion.
        val related = stream("/related-renames", renameRequest(mapOf("tests" to true)))
        assertTrue(related.last()["complete"].asBoolean())
        assertEquals("tests/test_grand_total.py", related.last()["related"][0]["moveTo"].asText())
        val progress = stream("/rename-progress", renameRequest(mapOf("comments" to true)))
        assertTrue(progress.last()["complete"].asBoolean())
        assertEquals(0, progress.last()["pending"].asInt())
        // The complete plan is kept, to be applied later.
        assertEquals(200, call("GET", "/plans/${progress.last()["plan"]["id"].asText()}").first)
        // A stream refused before its first value answers with the refusal's status.
        assertEquals(422, send("POST", "/rename-progress", renameRequest() + ("newName" to "class")).statusCode())
    }

    @Test
    fun `find text gives matches by file and line, and refuses an empty query`() {
        // notes.txt also mentions total_price, but the *.py mask leaves it out.
        val (_, found) = call("POST", "/find-text", mapOf("query" to "total_price", "wholeWords" to true, "mask" to "*.py"))
        assertEquals(setOf("main.py", "tests/test_total_price.py", "util.py"), found["files"].map { it["path"].asText() }.toSet())
        assertEquals(422, call("POST", "/find-text", mapOf("query" to "")).first)
    }

    @Test
    fun `a replace plan is kept, applied once, and undone`() {
        // "sum_$1" is not a Kotlin template, since $ before a digit stays literal. Unanchored, the
        // pattern finds 2 matches in util.py (def and comment), 2 in main.py and 3 in the test
        // file (import, test_total_price, call), giving the 7 in 3 files asserted below.
        val (_, plan) = call("POST", "/replace", mapOf("query" to "total_(\\w+)", "replacement" to "sum_$1", "regex" to true, "mask" to "*.py"))
        val id = plan["id"].asText()
        // Reading the kept plan back gives the same JSON as the reply that created it.
        assertEquals(plan, call("GET", "/plans/$id").second)
        val (_, changeSet) = call("POST", "/plans/$id/apply", mapOf("excluded" to emptyList<String>()))
        assertEquals("Replaced 7 matches in 3 files", changeSet["summary"].asText())
        assertTrue(read("util.py").startsWith("def sum_price(items):"))
        // A plan is removed once applied, so it cannot be applied twice.
        assertEquals(404, call("GET", "/plans/$id").first)
        call("POST", "/change-sets/${changeSet["id"].asText()}/undo")
        // Undo restores util.py byte for byte.
        assertEquals(util, read("util.py"))
    }

    @Test
    fun `a plan worked out before another folder was opened is refused`() {
        val id = call("POST", "/replace", mapOf("query" to "price", "replacement" to "cost"))
            .second["id"].asText()
        // Opening the tests subfolder changes the open folder, so the plan from before it is
        // refused with 409.
        call("POST", "/open", mapOf("folder" to folder.resolve("tests").toString()))
        assertEquals(409, call("POST", "/plans/$id/apply", emptyMap<String, Any>()).first)
    }

    @Test
    fun `cards are offered at a selection and opened with their form, or refused`() {
        val (_, offers) = call("POST", "/offers", spot("src/Shop.kt", "count * unit"))
        // The offers come in this order, and there are exactly these two.
        assertEquals(listOf("extract-variable", "extract-function"), offers["offers"].map { it["id"].asText() })
        val (_, card) = call("POST", "/operations", spot("src/Shop.kt", "count * unit", kind = "extract-variable"))
        assertEquals("Extract Variable" to "name", card["title"].asText() to card["fields"][0]["key"].asText())
        // "split" is not a card kind, which gives 400. A caret on the package keyword gives a
        // known kind at an unusable spot, which gives 422.
        assertEquals(400, call("POST", "/operations", spot("src/Shop.kt", "count", kind = "split")).first)
        assertEquals(422, call("POST", "/operations", spot("src/Shop.kt", "package", caret = true, kind = "inline")).first)
    }

    @Test
    fun `a card whose values do not hold is blocked and its form comes again`() {
        call("POST", "/operations", spot("src/Shop.kt", "count * unit", kind = "extract-variable"))
        val (_, planned) = call("POST", "/operations/extract-variable/plan", mapOf("values" to mapOf("name" to "fun")))
        // A blocked card gives no plan, but it does give the message and the form again, so the
        // values can be corrected.
        assertTrue(planned["plan"].isNull)
        assertEquals("`fun` is a Kotlin keyword.", planned["blocked"].asText())
        assertEquals("name", planned["form"][0]["key"].asText())
    }

    @Test
    fun `extract variable`() {
        card("extract-variable", "src/Shop.kt", "count * unit", mapOf("name" to "product"))
        // The declaration goes above the statement that held the selection, and the selection
        // becomes the new name.
        assertTrue(read("src/Shop.kt").contains("    val product = count * unit\n    val total = product\n"))
    }

    @Test
    fun `extract method`() {
        // The selection spans both lines of price's body, so count and unit become the extracted
        // function's arguments.
        card("extract-function", "src/Shop.kt", "val total = count * unit\n    return total + 1", mapOf("name" to "compute"))
        assertTrue(read("src/Shop.kt").contains("fun price(count: Int, unit: Int): Int {\n    return compute(count, unit)\n}"))
    }

    @Test
    fun `inline variable`() {
        card("inline", "src/Shop.kt", "total =", caret = true)
        // The initializer is parenthesised where it replaces total.
        assertTrue(read("src/Shop.kt").contains("{\n    return (count * unit) + 1\n}"))
    }

    @Test
    fun `inline method`() {
        card("inline", "src/Shop.kt", "twice(x", caret = true)
        // The argument a + 1 stands in for x, in parentheses.
        assertTrue(read("src/Shop.kt").contains("return (a + 1) * 2"))
        assertFalse(read("src/Shop.kt").contains("fun twice"))
    }

    @Test
    fun `change signature`() {
        // The row order sets the new parameter order, and original gives each row's old index.
        // Listing p1 first swaps the parameters, so price(2, 3) becomes cost(3, 2).
        val rows = listOf(
            mapOf("id" to "p1", "name" to "unit", "type" to "Int", "original" to 1),
            mapOf("id" to "p0", "name" to "count", "type" to "Int", "original" to 0),
        )
        card("change-signature", "src/Shop.kt", "price(count", mapOf("name" to "cost", "parameters" to rows), caret = true)
        assertTrue(read("src/Shop.kt").contains("fun cost(unit: Int, count: Int): Int {"))
        assertTrue(read("src/Shop.kt").contains("val a = cost(3, 2) + cost(5, 4)"))
    }

    @Test
    fun `safe delete`() {
        card("safe-delete", "src/Shop.kt", "unusedHelper", caret = true)
        // The function and its blank line go together, leaving one blank line between its
        // neighbours.
        assertTrue(read("src/Shop.kt").contains("fun twice(x: Int): Int = x * 2\n\nfun report(): Int {"))
    }

    @Test
    fun `move to a new file`() {
        card("move", "src/Shop.kt", "twice(x", mapOf("target" to "src/MathX.kt"), caret = true)
        // The new file gets the same package header as the file the function came from.
        assertEquals("package shop\n\nfun twice(x: Int): Int = x * 2\n", read("src/MathX.kt"))
        assertFalse(read("src/Shop.kt").contains("fun twice"))
    }

    @Test
    fun `the plans and cards caches are reported and cleared`() {
        call("POST", "/replace", mapOf("query" to "price", "replacement" to "cost"))
        // URLEncoder writes a space as "+", which a path segment would not read as a space, so it
        // is replaced with %20.
        val plans = URLEncoder.encode("Refactoring plans", Charsets.UTF_8).replace("+", "%20")
        // The single replace call above leaves one kept plan.
        assertEquals(1, call("GET", "/caches").second.single { it["name"].asText() == "Refactoring plans" }["entries"].asInt())
        assertEquals(0, call("POST", "/caches/$plans/clear").second["entries"].asInt())
    }
}
