/*
 * Writes the given files into a new temporary directory and lets tests build spots by searching
 * their text, ask the card store for offers, and plan a card without the HTTP service. plan runs
 * inspect and then plan inside runBlocking, against a file scope whose text cache starts with the
 * spot's own text. applied reproduces each file's result through ChangeApplier without writing
 * anything to disk.
 */
package app.refactor

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.RefactorPlan
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** A folder of small files and a card store over it, with name search for the places. */
class CardFixture(vararg files: Pair<String, String>) {
    val folder: Path = Files.createTempDirectory("cards")
    val cards = CardStore()

    init {
        for ((path, text) in files) {
            val file = folder.resolve(path)
            Files.createDirectories(file.parent)
            Files.writeString(file, text)
        }
    }

    fun text(path: String): String = Files.readString(folder.resolve(path))

    /** The spot at the [nth] occurrence of [selected] in [path]: a selection, or a caret at its start. */
    fun spot(path: String, selected: String, nth: Int = 0, caret: Boolean = false): CodeSpot {
        val text = text(path)
        var start = text.indexOf(selected)
        // Each step searches from one past the previous start, so nth counts overlapping
        // occurrences too.
        repeat(nth) { start = text.indexOf(selected, start + 1) }
        // Offsets are character indices into the text; a caret ends where it starts.
        return CodeSpot(path, text, start, if (caret) start else start + selected.length)
    }

    fun offers(spot: CodeSpot): List<OperationKind> = cards.offers(spot).map { it.kind }

    /** Opens the card [kind] at [spot] and plans it with [values]. */
    fun plan(kind: OperationKind, spot: CodeSpot, values: Map<String, Any> = emptyMap()): Pair<RefactorPlan?, Outcome> =
        runBlocking {
            // The spot's file is served from the text it was given, and any other path is read
            // from the folder on demand, giving null when no such file exists.
            val scope = FileScope(
                folder = folder,
                text = AsyncTextCache(mapOf(spot.path to spot.text)) { path ->
                    folder.resolve(path).takeIf { Files.exists(it) }?.let { Files.readString(it) }
                },
                names = ReferenceFinder(FileWalker()),
                read = FileWalker(),
            )
            // The card must be inspected at the spot before it can be planned, since planning
            // names only the kind's id.
            cards.inspect(kind, spot, scope)
            cards.plan(kind.id, SettingsReader(values))
        }

    /** Each file's text with the plan's changes applied. */
    fun applied(plan: RefactorPlan): Map<String, String> =
        plan.files.associate { it.path to ChangeApplier.apply(it.base.text, it.changes) }
}
