/*
 * Checks the extract-variable and extract-function cards through CardFixture on Python, Java and
 * Rust sources. Most tests compare the exact text after the plan is applied. Others check the two
 * ways a plan can fail: a blocked outcome with no plan, or a thrown RefactorException carrying a
 * status.
 */
package app.refactor

import com.altatix.refactor.operation.OperationKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExtractCardsTest {
    /**
     * "a * b" occurs twice, once in each statement, and spot picks the first by default.
     */
    private val twice = "def f(a, b):\n    print(a * b)\n    return a * b + 1\n"

    @Test
    fun `extract variable declares once and replaces both occurrences`() {
        val files = CardFixture("m.py" to twice)
        val spot = files.spot("m.py", "a * b")
        assertTrue(OperationKind.EXTRACT_VARIABLE in files.offers(spot))
        val (plan, _) = files.plan(OperationKind.EXTRACT_VARIABLE, spot, mapOf("name" to "s"))
        assertEquals(
            "def f(a, b):\n    s = a * b\n    print(s)\n    return s + 1\n",
            files.applied(plan!!).getValue("m.py"),
        )
    }

    @Test
    fun `extract variable with all off replaces only the target`() {
        val files = CardFixture("m.py" to twice)
        // nth 1 selects the occurrence in the return, so the declaration goes above that
        // statement, and the print keeps its own copy.
        val (plan, _) = files.plan(OperationKind.EXTRACT_VARIABLE, files.spot("m.py", "a * b", nth = 1), mapOf("name" to "s", "all" to false))
        assertEquals(
            "def f(a, b):\n    print(a * b)\n    s = a * b\n    return s + 1\n",
            files.applied(plan!!).getValue("m.py"),
        )
    }

    @Test
    fun `extract variable is blocked by a name declared only inside the statement`() {
        val files = CardFixture("m.py" to "def f(xs):\n    return [x * 2 for x in xs]\n")
        // x is bound only by the comprehension, so a variable placed above the return could not
        // see it. This failure is thrown with status 422 and does not come back as a blocked
        // outcome.
        val error = assertThrows<RefactorException> { files.plan(OperationKind.EXTRACT_VARIABLE, files.spot("m.py", "x * 2")) }
        assertEquals(422, error.statusCode)
        assertTrue("`x`" in error.message, error.message)
    }

    private val steps = "def f(a):\n    b = a + 1\n    c = b * 2\n    return c\n"

    @Test
    fun `extract method passes the read local and returns the written one`() {
        val files = CardFixture("m.py" to steps)
        val spot = files.spot("m.py", "b = a + 1\n    c = b * 2")
        assertTrue(OperationKind.EXTRACT_FUNCTION in files.offers(spot))
        // a is read before the selection and so becomes the parameter. c is used after it and so
        // is returned and assigned at the call. b lives only inside and stays there.
        val (plan, _) = files.plan(OperationKind.EXTRACT_FUNCTION, spot, mapOf("name" to "step"))
        assertEquals(
            "def f(a):\n    c = step(a)\n    return c\n\n" +
                "def step(a):\n    b = a + 1\n    c = b * 2\n    return c\n",
            files.applied(plan!!).getValue("m.py"),
        )
    }

    @Test
    fun `extract method refuses an empty parameter name and a keyword`() {
        val files = CardFixture("m.py" to steps)
        val spot = files.spot("m.py", "b = a + 1\n    c = b * 2")
        val unnamed = mapOf("name" to "step", "parameters" to listOf(mapOf("id" to "p0", "name" to "", "original" to 0)))
        // An empty parameter name blocks the card: the plan is null and the outcome carries the
        // message, without any exception.
        val (none, empty) = files.plan(OperationKind.EXTRACT_FUNCTION, spot, unnamed)
        assertNull(none)
        assertEquals("Every parameter needs a name.", empty.blocked)
        // A keyword as the function's name blocks the card too.
        val (_, keyword) = files.plan(OperationKind.EXTRACT_FUNCTION, spot, mapOf("name" to "class"))
        assertNotNull(keyword.blocked)
    }

    @Test
    fun `extract method from a static method gives a static method`() {
        val files = CardFixture("Main.java" to "class Main {\n\t@SuppressWarnings(\"unused\")\n\tstatic void main(String[] args) {\n\t\tint a = args.length;\n\t\tSystem.out.println(a);\n\t}\n}\n")
        val (plan, _) = files.plan(OperationKind.EXTRACT_FUNCTION, files.spot("Main.java", "System.out.println(a);"), mapOf("name" to "show"))
        // The selection reads the local a declared above it, which becomes an int parameter, and
        // the enclosing static method makes the new one static as well.
        assertTrue("\tprivate static void show(int a) {" in files.applied(plan!!).getValue("Main.java"))
    }

    @Test
    fun `extract method from a top-level statement declares it above that statement`() {
        val files = CardFixture("m.py" to "a = 1\nb = 2\nprint(a * b)\n")
        val (plan, _) = files.plan(OperationKind.EXTRACT_FUNCTION, files.spot("m.py", "print(a * b)"), mapOf("name" to "show"))
        // At top level there is no enclosing function, so the def goes right above the statement,
        // and a call with a and b replaces it.
        assertEquals("a = 1\nb = 2\ndef show(a, b):\n    print(a * b)\n\nshow(a, b)\n", files.applied(plan!!).getValue("m.py"))
    }

    @Test
    fun `extract method of a block's tail value returns it`() {
        val files = CardFixture("lib.rs" to "fn f(x: i32) -> i32 {\n    let a = x * 2;\n    a + 1\n}\n")
        // The type the new function returns comes from the "returns" value. The selection ends
        // with the block's tail expression a + 1, so the call step(x) becomes f's tail.
        val (plan, _) = files.plan(OperationKind.EXTRACT_FUNCTION, files.spot("lib.rs", "let a = x * 2;\n    a + 1"), mapOf("name" to "step", "returns" to "i32"))
        assertEquals(
            "fn f(x: i32) -> i32 {\n    step(x)\n}\n\nfn step(x: i32) -> i32 {\n    let a = x * 2;\n    a + 1\n}\n",
            files.applied(plan!!).getValue("lib.rs"),
        )
    }
}
