/*
 * Checks that PlanApplier refuses bad exclusion sets. Each test builds a regex replace plan over
 * two fresh files with ReplacePlanner, then applies it while leaving out some change ids.
 */
package app.refactor

import app.FolderChangeWriter
import com.altatix.refactor.replace.ReplaceQuery
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReplaceApplyUndoTest {
    @TempDir
    lateinit var root: Path

    /**
     * Lazy, because JUnit fills in `root` only after the test instance is built.
     */
    private val writer by lazy { FolderChangeWriter { root } }

    private fun plan() = runBlocking {
        Files.writeString(root.resolve("a.txt"), "call(one, two)\nname = call(x, y)\n")
        Files.writeString(root.resolve("b.kt"), "val v = call(1, 2)\n")
        // `$2` and `$1` swap the two captured arguments, so `call(one, two)` becomes `call(two,
        // one)`.
        val query = ReplaceQuery("call\\((\\w+), (\\w+)\\)", "call($2, $1)", regex = true)
        ReplacePlanner(FileWalker()).run(root, query, emptyMap()) { path ->
            runCatching { writer.readFile(path).text }.getOrNull()
        }
    }

    @Test
    fun `a plan with every change left out is refused`() {
        val plan = plan()
        val ids = plan.files.flatMap { file -> file.changes.map { it.id } }.toSet()
        // Leaving out every change id leaves nothing to apply, and the result is status 422.
        val refused = assertThrows(RefactorException::class.java) { runBlocking { PlanApplier(writer).apply(plan, ids) } }
        assertEquals(422, refused.statusCode)
    }

    @Test
    fun `an unknown left-out change is refused`() {
        val plan = plan()
        // An id that no change has gives status 400, and a.txt stays exactly as written.
        val refused = assertThrows(RefactorException::class.java) { runBlocking { PlanApplier(writer).apply(plan, setOf("9.9")) } }
        assertEquals(400, refused.statusCode)
        assertEquals("call(one, two)\nname = call(x, y)\n", Files.readString(root.resolve("a.txt")))
    }
}
