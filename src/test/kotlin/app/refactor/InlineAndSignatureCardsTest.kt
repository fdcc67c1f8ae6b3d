/*
 * Checks the inline and change-signature operations from caret to final text. Most tests build a
 * CardFixture from file texts, mark a caret spot and ask the fixture for a plan of one
 * OperationKind, passing any parameter rows. They then compare the texts the fixture gives back
 * once that plan is applied, or the blocked reason when no plan is made. The last test drives
 * RefactorService directly. There inspectOperation must run before planOperation, because the plan
 * call carries only the kind and the rows.
 */
package app.refactor

import app.FolderChangeWriter
import app.ServerHost
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.refactor.operation.OperationKind
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class InlineAndSignatureCardsTest {
    @Test
    fun `inline a local used twice`() {
        // Inlining `t` drops its assignment line and puts `a + 1` in each use. The print argument
        // takes it bare, but the multiplication needs parentheses, giving `(a + 1) * 2`.
        val files = CardFixture("m.py" to "def f(a):\n    t = a + 1\n    print(t)\n    return t * 2\n")
        val (plan, _) = files.plan(OperationKind.INLINE, files.spot("m.py", "t =", caret = true))
        assertEquals(
            "def f(a):\n    print(a + 1)\n    return (a + 1) * 2\n",
            files.applied(plan!!).getValue("m.py"),
        )
    }

    @Test
    fun `inline a one-expression method into two calls`() {
        val files = CardFixture("m.py" to "def double(x):\n    return x * 2\n\n\nprint(double(3))\nprint(double(1 + 2))\n")
        val (plan, _) = files.plan(OperationKind.INLINE, files.spot("m.py", "double", caret = true))
        // The function and one of the two blank lines after it go, so the expected text starts
        // with a newline. The argument `1 + 2` replaces `x` and is wrapped in parentheses because
        // it is multiplied.
        assertEquals("\nprint(3 * 2)\nprint((1 + 2) * 2)\n", files.applied(plan!!).getValue("m.py"))
    }

    private val area = "def area(w, h):\n    return w * h\n\n\nprint(area(2, 3))\nprint(area(4, 5))\n"

    @Test
    fun `change signature reorders the parameters and the calls`() {
        val files = CardFixture("m.py" to area)
        // Each row names a parameter by id, new name and original index, and the list order is the
        // new order. Putting p1 before p0 swaps `w` and `h` in the header and in every call, so
        // `area(2, 3)` becomes `area(3, 2)`. The body `w * h` is left as written.
        val rows = listOf(mapOf("id" to "p1", "name" to "h", "original" to 1), mapOf("id" to "p0", "name" to "w", "original" to 0))
        val (plan, _) = files.plan(OperationKind.CHANGE_SIGNATURE, files.spot("m.py", "area", caret = true), mapOf("parameters" to rows))
        assertEquals(
            "def area(h, w):\n    return w * h\n\n\nprint(area(3, 2))\nprint(area(5, 4))\n",
            files.applied(plan!!).getValue("m.py"),
        )
    }

    @Test
    fun `change signature keeps a closure-typed parameter whole`() {
        val files = CardFixture("a.swift" to "func apply(a: Int, g: (Int) -> Int) -> Int {\n    return g(a)\n}\n\nprint(apply(a: 1, g: { $0 + 1 }))\n")
        // The rows carry each parameter's type. The closure argument `{ $0 + 1 }` moves with its
        // `g:` label as one piece.
        val rows = listOf(mapOf("id" to "p1", "name" to "g", "type" to "(Int) -> Int", "original" to 1), mapOf("id" to "p0", "name" to "a", "type" to "Int", "original" to 0))
        val (plan, _) = files.plan(OperationKind.CHANGE_SIGNATURE, files.spot("a.swift", "apply", caret = true), mapOf("parameters" to rows))
        assertEquals(
            "func apply(g: (Int) -> Int, a: Int) -> Int {\n    return g(a)\n}\n\nprint(apply(g: { $0 + 1 }, a: 1))\n",
            files.applied(plan!!).getValue("a.swift"),
        )
    }

    @Test
    fun `change signature refuses a new parameter with no value and no default`() {
        val files = CardFixture("m.py" to area)
        // The third row has no original index, so it is a new parameter. With no value or default
        // for it, the two existing calls have nothing to pass, and the plan is refused with that
        // count in the message.
        val rows = listOf(
            mapOf("id" to "p0", "name" to "w", "original" to 0),
            mapOf("id" to "p1", "name" to "h", "original" to 1),
            mapOf("id" to "new", "name" to "d"),
        )
        val (plan, outcome) = files.plan(OperationKind.CHANGE_SIGNATURE, files.spot("m.py", "area", caret = true), mapOf("parameters" to rows))
        assertNull(plan)
        assertEquals("Give `d` the value the 2 existing calls pass.", outcome.blocked)
    }

    @Test
    fun `change signature on a plain function finds no override of it`() = runBlocking {
        val files = CardFixture("fmt.ts" to "function label(name: string, count: number): string {\n  return name + count;\n}\n\nlabel(\"a\", 3);\n")
        val host = ServerHost(files.folder)
        val service = RefactorService(host, FolderChangeWriter { files.folder })
        try {
            service.inspectOperation(OperationRequest("fmt.ts", files.text("fmt.ts"), 0, 9, kind = "change-signature"))
            // Only `name` is kept, so `count` is removed while the body still reads it. The
            // warning list must hold just that one message.
            val rows = listOf(mapOf("id" to "p0", "name" to "name", "type" to "string", "original" to 0))
            val planned = service.planOperation("change-signature", OperationPlanRequest(mapOf("parameters" to rows)))
            assertEquals(listOf("`count` is taken out but still read in the body of `label`."), planned.warnings)
        } finally {
            // The host's folder is cleared in `finally`, so this runs even when the assertion
            // fails.
            host.folder = null
        }
    }
}
