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
        val (plan, outcome) = files.plan(OperationKind.SAFE_DELETE, files.spot("m.py", "used", caret = true))
        assertNull(plan)
        assertEquals("`used` is still used in 1 place. Look at them, or tick Delete anyway.", outcome.blocked)
    }

    @Test
    fun `move a Python function to an existing module and repoint its import`() {
        val files = CardFixture(
            "util.py" to "def helper(x):\n    return x + 1\n\ndef other():\n    return 0\n",
            "tools.py" to "def existing():\n    return 2\n",
            "main.py" to "from util import helper\n\nprint(helper(1))\n",
        )
        val spot = files.spot("util.py", "helper", caret = true)
        val applied = files.applied(files.plan(OperationKind.MOVE, spot, mapOf("target" to "tools.py")).first!!)
        assertEquals("def other():\n    return 0\n", applied.getValue("util.py"))
        assertEquals("def existing():\n    return 2\n\ndef helper(x):\n    return x + 1\n", applied.getValue("tools.py"))
        assertEquals("from tools import helper\n\nprint(helper(1))\n", applied.getValue("main.py"))
    }
}
