/*
 * Checks four plan rules on the one-line text `val foo = foo()`: how PlanBuilder settles
 * overlapping changes, that ChangeApplier refuses overlaps, that AsyncTextCache loads again after
 * a cancelled load, and how GlobFilter handles negated patterns.
 */
package app.refactor

import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlanRulesTest {
    private val text = "val foo = foo()\n"

    /**
     * Builds a Change from character offsets into `text`, taking the old text from the same span.
     * For example, offsets 4 to 7 are the first `foo`.
     */
    private fun change(start: Int, end: Int, new: String, certainty: Certainty = Certainty.CERTAIN) =
        Change(LineIndex(text).rangeOf(start, end), text.substring(start, end), new, ChangeKind.CODE, certainty, Origin.TextSearch)

    /**
     * Each change comes in its own Contribution, so overlaps have to be settled across
     * contributions. The file's two base texts are the same string.
     */
    private fun build(vararg changes: Change) = PlanBuilder.buildPlan(
        changes.map { Contribution(changes = mapOf("a.kt" to listOf(it))) },
        mapOf("a.kt" to BaseText(text, text)),
    )

    @Test
    fun `two overlapping certain changes conflict while a possible one yields`() {
        // Offsets 4 to 7 (`foo`) and 4 to 9 (`foo =`) overlap. Two certain changes give one
        // conflict. When one is only possible, it gives way, and the single edit keeps only `baz`.
        assertEquals(1, build(change(4, 7, "bar"), change(4, 9, "baz")).conflicts.size)
        val yielded = build(change(4, 7, "bar", Certainty.POSSIBLE), change(4, 9, "baz"))
        assertTrue(yielded.conflicts.isEmpty())
        assertEquals(listOf("baz"), yielded.edits.single().changes.map { it.new })
    }

    @Test
    fun `a base text whose first load was cancelled loads again`() = runBlocking {
        val started = CompletableDeferred<Unit>()
        // `complete` returns true only on the first call, so the first load waits until it is
        // cancelled and every later load returns "text". The final assertion shows that the
        // cancelled load was not kept as the result.
        val cache = AsyncTextCache(emptyMap()) { if (started.complete(Unit)) awaitCancellation() else "text" }
        val first = launch { cache.loadText("a.kt") }
        started.await()
        first.cancelAndJoin()
        assertEquals("text", cache.loadText("a.kt").text)
    }

    @Test
    fun `overlapping changes are not applied`() {
        assertThrows(IllegalArgumentException::class.java) {
            // Offsets 4 to 7 and 5 to 9 share `oo`. Rather than pick one change, apply throws.
            ChangeApplier.apply(text, listOf(change(4, 7, "bar"), change(5, 9, "baz")))
        }
    }

    @Test
    fun `a negated glob keeps everything else out of only its matches`() {
        // Patterns are comma-separated. A path passes when a plain pattern matches it and no
        // negated one does, so `README.md` fails and `ATest.kt` is kept out. A filter made only of
        // a negation lets through everything it does not match.
        val filter = GlobFilter("*.kt, !*Test.kt")
        assertTrue(filter.accepts("src/A.kt"))
        assertFalse(filter.accepts("src/ATest.kt"))
        assertFalse(filter.accepts("README.md"))
        assertTrue(GlobFilter("!build/**").accepts("src/A.kt"))
        assertFalse(GlobFilter("!build/**").accepts("build/A.kt"))
    }
}
