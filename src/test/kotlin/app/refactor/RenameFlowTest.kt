package app.refactor

import app.FolderChangeWriter
import app.ServerHost
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.response.RefactorPlanResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** Rename, rename progress and related renames on a small Python folder, through pyright. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RenameFlowTest {
    private lateinit var root: Path
    private lateinit var host: ServerHost
    private lateinit var service: RefactorService

    private val prices = """
        class Cart:
            def __init__(self):
                self.total = 0


        def compute_total(cart):
            # compute_total adds up the cart
            return getattr(cart, "total")


        print(compute_total(Cart()))
        default_cart = Cart()
    """.trimIndent() + "\n"

    @BeforeAll
    fun openFolder(@TempDir folder: Path) {
        root = folder
        write("prices.py", prices)
        write("report.py", "from prices import compute_total\n\nvalue = compute_total(None)\n")
        write("shop.py", "from prices import default_cart\n\nprint(default_cart.total)\n")
        write("notes.txt", "Call compute_total to add up a cart.\n")
        write(
            "tests/test_compute_total.py",
            "from prices import compute_total\n\n\ndef test_compute_total():\n    assert compute_total(None) is None\n",
        )
        host = ServerHost(root)
        service = RefactorService(host, FolderChangeWriter { root })
    }

    @AfterAll
    fun stopServers() {
        host.folder = null
    }

    /**
     * Parent directories are created first, which the file under `tests/` needs.
     */
    private fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /** Renames compute_total in prices.py, or the name at [line]:[character]. */
    private fun request(newName: String, options: RenameOptionsRequest, line: Int = 5, character: Int = 4) =
        RenameRequest("prices.py", prices, line, character, newName, options = options)

    /**
     * runBlocking bridges the suspending rename into these plain test methods, and only the plan
     * is kept.
     */
    private fun rename(newName: String, options: RenameOptionsRequest, line: Int = 5, character: Int = 4) =
        runBlocking { service.rename(request(newName, options, line, character)).plan }

    /** The path and line of each change of [kind]. */
    private fun RefactorPlanResponse.changes(kind: String) =
        files.flatMap { file -> file.changes.filter { it.kind == kind }.map { file.path to it.range.startLine } }

    @Test
    fun `a function's declaration and calls are renamed, comments and text only when asked`() {
        val plain = rename("sum_total", RenameOptionsRequest(dynamic = false))
        val certain = plain.files.flatMap { file ->
            file.changes.filter { it.certainty == "certain" }.map { file.path to it.range.startLine }
        }
        assertTrue(
            certain.containsAll(listOf("prices.py" to 5, "prices.py" to 10, "report.py" to 2, "tests/test_compute_total.py" to 4)),
            certain.toString(),
        )
        // Comments and plain text are left unchanged unless asked for.
        assertEquals(emptyList<Pair<String, Int>>(), plain.changes("comment") + plain.changes("text"))

        val extra = rename("sum_total", RenameOptionsRequest(comments = true, text = true, dynamic = false))
        assertEquals(listOf("prices.py" to 6), extra.changes("comment"))
        assertEquals(listOf("notes.txt" to 0), extra.changes("text"))
    }

    @Test
    fun `a production scope leaves the test files alone`() {
        // The production scope drops every path under `tests/` but keeps report.py.
        val plan = rename("sum_total", RenameOptionsRequest(scope = "production", dynamic = false))
        assertTrue(plan.files.any { it.path == "report.py" })
        assertTrue(plan.files.none { it.path.startsWith("tests/") }, plan.files.map { it.path }.toString())
    }

    @Test
    fun `a getattr string is a dynamic change`() {
        val plan = rename("amount", RenameOptionsRequest(dynamic = true), line = 2, character = 13)
        assertEquals(listOf("prices.py" to 7), plan.changes("dynamic"))
    }

    @Test
    fun `the test file named after the function is a related rename`() {
        val plan = rename("sum_total", RenameOptionsRequest(tests = true, dynamic = false))
        // With `tests = true`, the test file whose name holds the old name gets a move to a name
        // holding the new one.
        assertTrue(plan.moves.any { it.from == "tests/test_compute_total.py" && it.to == "tests/test_sum_total.py" })
    }

    @Test
    fun `a related name takes the new name's words in its own style`() {
        // The `loadUser` part of `loadUserResult` is replaced by the words of `load_account`,
        // written in camel case to match the rest of the name.
        assertEquals("loadAccountResult", NameConverter.replaceNameVariants("loadUserResult", "loadUser", "load_account"))
    }

    @Test
    fun `a related variable is renamed where it is used too`() {
        val plan = rename("Basket", RenameOptionsRequest(variables = true, dynamic = false), line = 0, character = 6)
        val variables = plan.files.flatMap { file ->
            file.changes.filter { it.group == "variable" }.map { "${file.path}:${it.range.startLine} ${it.new}" }
        }
        assertEquals(listOf("prices.py:11 default_basket", "shop.py:0 default_basket", "shop.py:2 default_basket"), variables)
    }
}
