/*
 * Builds one placeholder rename job from the user's input and starts a coroutine for each provider
 * that accepts it. Each of those coroutines streams the provider's related renames into a sink on
 * the shared producer scope. All sinks share one concurrent set and the same no-change flag, so
 * their output can be checked against each other while they run in parallel.
 */
package app.refactor

import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.related.RelatedRename
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope

/**
 * Launches one coroutine per [RelatedRenameProvider] that accepts the job and
 * collects its related renames into a [RelatedRenameSink].
 */
internal class RelatedRenameProducer(
    private val inputName: String,
    private val oldName: String,
    private val projectPath: Path,
    private val target: SymbolTarget,
    private val options: RenameOptions,
    private val renameContext: AsyncTextCache,
    private val renamer: RelatedRenamer,
) {
    /**
     * Returns once the coroutines are launched; the launched children run on in `scope`.
     */
    suspend fun produce(scope: ProducerScope<List<RelatedRename>>) {
        // Surrounding whitespace is ignored, so the input `" foo "` is handled as `foo`.
        val trimmedName = inputName.trim()
        // This is true for blank input, or for input equal to `oldName` after trimming, such as `"
        // foo "` when `oldName` is `foo`.
        val isNoChange = trimmedName.isEmpty() || trimmedName == oldName
        // A blank or unchanged name falls back to a placeholder new name.
        val placeholderJob =
            RenameJob(
                root = projectPath,
                target = target,
                oldName = oldName,
                newName = if (isNoChange) "${oldName}Qzx" else trimmedName,
                options = options.copy(skipped = emptySet()),
                bases = renameContext,
            )
        // A thread-safe key set is needed because the sinks of all providers can add to it at the
        // same time.
        val seenTargetsAndNames = ConcurrentHashMap.newKeySet<String>()
        // Only providers whose `canRename` accepts the placeholder job get a coroutine; if none
        // accept it, nothing is launched.
        renamer.providers
            .filter { it.canRename(placeholderJob) }
            .forEach { provider ->
                scope.launch {
                    // Each provider's flow is collected into its own sink, which gets the scope,
                    // the no-change flag and the shared set.
                    provider.relatedRenames(placeholderJob).collect(
                        RelatedRenameSink(scope, isNoChange, seenTargetsAndNames),
                    )
                }
            }
    }
}
