/*
 * Checks safe delete and move through CardFixture. Each test plans one OperationKind at a caret
 * spot, adding a `target` path for moves. It then compares the texts after the plan is applied, or
 * the blocked message when there is no plan.
 */
package app.refactor

import com.altatix.refactor.operation.OperationKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SafeDeleteAndMoveCardsTest {
    private val module = "def used():\n    return 1\n\ndef unused():\n    return 2\n\nprint(used())\n"

    @Test
    fun `safe delete of a used function reports the use and deletes nothing`() {
        val files = CardFixture("m.py" to module)
        // The first `used` is the `def`. The single call in `print(used())` is the one place
        // counted, so no plan is made.
        val (plan, outcome) = files.plan(OperationKind.SAFE_DELETE, files.spot("m.py", "used", caret = true))
        assertNull(plan)
        assertEquals("`used` is still used in 1 place. Look at them, or tick Delete anyway.", outcome.blocked)
    }

    @Test
    fun `safe delete takes with it a private helper only it used`() {
        // `helper` is private and called only from `total`, so deleting `total` removes `helper`
        // too, along with its annotation. That leaves an empty line between the class braces.
        val files = CardFixture("Shop.java" to "class Shop {\n\tint total() {\n\t\treturn helper();\n\t}\n\n\t@Deprecated\n\tprivate int helper() {\n\t\treturn 1;\n\t}\n}\n")
        val (plan, _) = files.plan(OperationKind.SAFE_DELETE, files.spot("Shop.java", "total", caret = true))
        assertEquals("class Shop {\n\n}\n", files.applied(plan!!).getValue("Shop.java"))
    }

    @Test
    fun `move a Python function to an existing module and repoint its import`() {
        val files = CardFixture(
            "util.py" to "def helper(x):\n    return x + 1\n\ndef other():\n    return 0\n",
            "tools.py" to "def existing():\n    return 2\n",
            "main.py" to "from util import helper\n\nprint(helper(1))\n",
        )
        val spot = files.spot("util.py", "helper", caret = true)
        // `helper` leaves util.py, is appended to tools.py after a blank line, and main.py's
        // import is pointed at `tools`.
        val applied = files.applied(files.plan(OperationKind.MOVE, spot, mapOf("target" to "tools.py")).first!!)
        assertEquals("def other():\n    return 0\n", applied.getValue("util.py"))
        assertEquals("def existing():\n    return 2\n\ndef helper(x):\n    return x + 1\n", applied.getValue("tools.py"))
        assertEquals("from tools import helper\n\nprint(helper(1))\n", applied.getValue("main.py"))
    }

    @Test
    fun `move keeps a user's relative import of the package and its alias`() {
        val python = CardFixture(
            "pkg/__init__.py" to "def helper(x):\n    return x + 1\n\n\ndef other():\n    return 0\n",
            "pkg/main.py" to "from . import helper\n\nprint(helper(1))\n",
        )
        // The move stays within `pkg`, so the relative `from . import` becomes `from .tools
        // import`.
        val moved = python.plan(OperationKind.MOVE, python.spot("pkg/__init__.py", "helper", caret = true), mapOf("target" to "pkg/tools.py"))
        assertEquals("from .tools import helper\n\nprint(helper(1))\n", python.applied(moved.first!!).getValue("pkg/main.py"))

        val script = CardFixture(
            "util.ts" to "export function helper(x: number) { return x + 1; }\nexport function other() { return 0; }\n",
            "main.ts" to "import { helper as h, other } from './util';\nconsole.log(h(1), other());\n",
        )
        // `helper` is split out of the shared import into a new import from `./tools`, keeping its
        // `h` alias. `other` stays with `./util`, and the new import line has no semicolon.
        val plan = script.plan(OperationKind.MOVE, script.spot("util.ts", "helper", caret = true), mapOf("target" to "tools.ts")).first!!
        assertEquals(
            "import { other } from './util';\nimport { helper as h } from './tools'\nconsole.log(h(1), other());\n",
            script.applied(plan).getValue("main.ts"),
        )
    }
}
