package app.refactor

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.PreparedRename
import com.altatix.languageserver.WorkspacePlan
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.rename.PreparedName
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.target.SymbolDescription
import com.altatix.refactor.target.SymbolKind
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import java.util.Comparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.eclipse.lsp4j.Position

/**
 * Renames a name through its language server, and finds and describes it.
 *
 * Each nested lookup issues one server query against context.workspace at a single LSP Position.
 */
class RenameService(
    private val server: RenameRefactor,
    private val fileIndex: ValidatorRegistry,
) : ContributionSource {

  /**
   * Only jobs whose file has a language server configured are accepted.
   */
  override fun accepts(job: RenameJob): Boolean = server.serverFor(job.target.path) != null

  /**
   * Asks the language server whether the name under [target]'s caret can be renamed, and gathers its
   * occurrences in the file and a description of the symbol.
   */
  suspend fun prepareRename(
      path: Path,
      target: SymbolTarget,
      resolveBase: suspend (String) -> String?,
  ): PreparedName {
    val session = server.prepareRename(path, target.path, target.text)
    val lines = LineIndex(target.text)
    val position = Position(target.line, target.column)
    return try {
      // Any failure in the three concurrent calls cancels the others and reaches the catch below
      // as a single refactor error.
      coroutineScope {
        // The two lookups don't depend on the rename check, so they run alongside it.
        val occurrences = async { server.referenceSearch.resolve(session, position) }
        val definition = async { server.definitionLookup.resolve(session, position) }
        val preparation =
            server.withRetry { session.client.prepareRename(session.text, position) }
                ?: throw RefactorException(
                    422, "Nothing here can be renamed.", "put the caret on a name the project declares.")
        val name =
            preparation.range?.let {
              lines.rangeOfPositions(it.start.line, it.start.character, it.end.line, it.end.character)
            }
                ?: target.nameRange(lines)
                ?: throw RefactorException(422, "Nothing here can be renamed.", "put the caret on a name.")
        val original = target.text.substring(name.start, name.end)
        // A name the file's tokenizer reads back whole stays as written; otherwise the server's placeholder is used.
        val updated =
            if (fileIndex.forPath(target.path)?.locateToken(original, 0)?.second == original) original
            else preparation.placeholder?.takeIf { it.isNotEmpty() } ?: original
        val occurrenceResult = occurrences.await()
        val occurrenceRanges =
            (occurrenceResult?.targets.orEmpty())
                .filter { it.uri == session.text }
                .map {
                  lines.rangeOfPositions(
                      it.selectionRange.start.line,
                      it.selectionRange.start.character,
                      it.selectionRange.end.line,
                      it.selectionRange.end.character)
                }
        val definitionResult = definition.await()
        val description = describe(path, target, name.start, updated, definitionResult, resolveBase)
        // The caret's own span is always included, even when the server leaves it out. Entries
        // with the same start are collapsed to the first one, and the list is ordered by offset.
        val references = (occurrenceRanges + name).distinctBy { it.start }.sortedBy { it.start }
        val languageName = session.config.languageNameFor(target.path)
        val dynamic = fileIndex.forPath(target.path)?.dynamic ?: false
        PreparedName(updated, name, references, languageName, description, dynamic)
      }
    } catch (failure: LanguageServerFailure) {
      throw server.toRefactorError(
          failure,
          session.config,
          session.serverOutput(),
          "check the name",
          session.config.languageNameFor(target.path))
    }
  }

  override suspend fun contribute(job: RenameJob): Contribution = job.target.run {
    // Contributions from jobs always ask for the caret token to be marked as the declaration.
    buildContribution(job.root, path, text, line, column, job.newName, job.bases, buffers, true)
  }

  /** The change that renames the symbol at (`line`, `column`) of `path`, as the server computes it. */
  suspend fun buildContribution(
      root: Path,
      path: String,
      text: String,
      line: Int,
      column: Int,
      newName: String,
      bases: AsyncTextCache,
      // Buffers passed on to the server before it is asked.
      unsavedBuffers: Map<String, String> = emptyMap(),
      markDeclaration: Boolean = false,
  ): Contribution {
    val session = server.prepareRename(root, path, text)
    // Unsaved buffers must reach the server before the rename is proposed, or its plan would be
    // computed against stale text.
    server.updateOpenFiles(session, unsavedBuffers)
    val languageName = session.config.languageNameFor(path)

    val plan: WorkspacePlan =
        try {
          server.withRetry { session.client.proposeRename(session.text, Position(line, column), newName) }
        } catch (failure: LanguageServerFailure) {
          throw server.toRefactorError(failure, session.config, session.serverOutput(), "rename", languageName)
        }
    // An empty plan is reported as an error instead of returning a contribution that changes
    // nothing.
    if (plan.isEmpty) {
      throw RefactorException(422, "The $languageName language server found nothing to rename here.")
    }
    val originalText = bases.loadText(path)
    // When requested, the token found at the caret becomes the declaration for the edit builder.
    // It stays null when the option is off or no token is found.
    val declaration =
        if (markDeclaration) {
          val queryOffset = originalText.lines.offsetAt(line, column)
          fileIndex.forPath(path)?.locateToken(text, queryOffset)?.let { (probe, token) ->
            path to originalText.lines.rangeOf(probe, probe + token.length)
          }
        } else null
    return WorkspaceEditBuilder(server, root, Origin.Server(session.config.serverId(), languageName), bases)
        .buildContribution(plan, declaration)
  }

  suspend fun describeSymbol(job: RenameJob): SymbolDescription {
    val session = session(job)
    val target = job.target
    val symbol =
        queryServer { session.client.resolveDefinition(session.text, Position(target.line, target.column)) }
    val lines = LineIndex(target.text)
    val token = lines.offsetAt(target.line, target.column)
    // If the tokenizer finds no name at the caret, the caret offset itself is used as the start.
    val nameStart = fileIndex.forPath(target.path)?.locateToken(target.text, token)?.first ?: token
    return describe(job.root, target, nameStart, job.oldName, symbol) { job.bases.loadText(it).text }
  }

  suspend fun findDefinitionPath(job: RenameJob): String? {
    val session = session(job)
    val result =
        queryServer {
          session.client.resolveDefinition(session.text, Position(job.target.line, job.target.column))
        } ?: return null
    // The first target that maps inside the open folder wins. Targets outside it are skipped.
    return result.targets.firstNotNullOfOrNull { server.relativeToOpenFolder(job.root, it.uri) }
  }

  suspend fun findUsages(job: RenameJob): List<FoundPlace> {
    val session = session(job)
    val declarations =
        queryServer {
          session.client.lookupUsages(session.text, Position(job.target.line, job.target.column))
        }
    return places(job, declarations)
  }

  suspend fun findImplementations(job: RenameJob): List<FoundPlace> {
    val session = session(job)
    val uses =
        queryServer {
          session.client.lookupImplementations(session.text, Position(job.target.line, job.target.column))
        }
    return places(job, uses)
  }

  /** Runs [lookup] against the language server; a failure is logged and gives null. */
  private suspend fun <T> queryServer(lookup: suspend () -> T?): T? =
      try {
        // Failures are logged and turned into null, so lookups degrade to null or an empty list
        // instead of failing the job.
        server.withRetry { lookup() }
      } catch (failure: LanguageServerFailure) {
        System.err.println("Refactor: a language server could not answer a question a rename asked: $failure")
        null
      }

  /** The server session for [job]'s file, with the job's buffers passed on to it. */
  private suspend fun session(job: RenameJob): ReplaceContext {
    val target = job.target
    val session = server.prepareRename(job.root, target.path, target.text)
    server.updateOpenFiles(session, target.buffers)
    return session
  }

  /** The span of the name under this target's caret, as the file's registry entry locates it. */
  private fun SymbolTarget.nameRange(lines: LineIndex): TextRange? {
    val source = fileIndex.forPath(path) ?: return null
    val name = source.locateToken(text, lines.offsetAt(line, column)) ?: return null
    return lines.rangeOf(name.first, name.first + name.second.length)
  }

  /**
   * Describes the symbol called [name]: at its definition when the server names one, else at [start]
   * in [target].
   */
  private suspend fun describe(
      root: Path,
      target: SymbolTarget,
      start: Int,
      name: String,
      symbolTarget: NavigationResult?,
      bases: suspend (String) -> String?,
  ): SymbolDescription {
    // Only the first definition is used.
    val location = symbolTarget?.targets?.firstOrNull()
    val path = location?.let { server.relativeToOpenFolder(root, it.uri) }
    if (location != null && path != null) {
      val source =
          if (path == target.path) target.text
          else bases(path) ?: return SymbolDescription(SymbolKind.SYMBOL, name)
      // The selection start is converted to an offset within the defining file's own text, not the
      // target's.
      val sourceStart = LineIndex(source).offsetAt(location.selectionRange.start.line, location.selectionRange.start.character)
      return SymbolClassifier.describeSymbol(path, source, sourceStart, name)
    }
    return SymbolClassifier.describeSymbol(target.path, target.text, start, name)
  }

  private suspend fun places(
      job: RenameJob,
      result: NavigationResult?,
  ): List<FoundPlace> = (result?.targets.orEmpty())
      .mapNotNull { location ->
        val path = server.relativeToOpenFolder(job.root, location.uri) ?: return@mapNotNull null
        val lines = job.bases.loadText(path).lines
        val range = location.selectionRange
        FoundPlace(
            path,
            lines.rangeOfPositions(range.start.line, range.start.character, range.end.line, range.end.character))
      }
      .distinct()

  /**
   * Runs [lookup] against the language server, retried once on a transient refusal; unlike
   * [queryServer], a failure reaches the caller.
   */
  private suspend fun <T> queryServerFor(lookup: suspend () -> T): T = server.withRetry(lookup)

  /** A lookup [prepareRename] runs at the caret alongside the server's rename check. */
  private class CaretLookup(
      private val lookup: suspend (ReplaceContext, Position, CoroutineScope) -> NavigationResult,
  ) {
    suspend fun resolve(session: ReplaceContext, position: Position): NavigationResult =
        coroutineScope { lookup(session, position, this) }
  }

  /** The name's occurrences: the server's references to it, the declaration included. */
  private val RenameRefactor.referenceSearch: CaretLookup
    get() = CaretLookup { session, position, scope ->
      ReferenceSearchRunner(this@RenameService, session, position).runReferenceSearch(scope)
    }

  /** Where the name at the caret is defined, as the server resolves it in its scope. */
  private val RenameRefactor.definitionLookup: CaretLookup
    get() = CaretLookup { session, position, scope ->
      ScopedLookupRunner(this@RenameService, session, position).runScopedLookup(scope)
    }

    /** Looks up the references to the job's target, leaving out the declaration. */
    private class RenameLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        /**
         * LSP positions are zero-based, and the target's line and column are passed unchanged, so
         * they must already be zero-based.
         */
        suspend fun renameLookup(): NavigationResult = context.root.references(
            context.workspace,
            Position(job.target.line, job.target.column),
            includeDeclaration = false,
        )
    }

    private class WorkspacePlanLookup(
        private val context: ReplaceContext,
        private val line: Int,
        private val column: Int,
        private val newName: String,
    ) {
        /**
         * newName is passed through unchecked here, so any check on whether the name is valid is
         * left to planRename.
         */
        suspend fun planWorkspace(): WorkspacePlan = context.root.planRename(
            context.workspace,
            Position(line, column),
            newName,
        )
    }

    /**
     * Orders ranges by start alone. Two ranges with the same start compare as 0, so a sorted set
     * keeps only one of them, while a stable sort keeps their input order.
     */
    private class TextRangeStartComparator : Comparator<TextRange> {
        override fun compare(
            a: TextRange,
            b: TextRange,
        ): Int = compareValues(a.start, b.start)
    }

    /**
     * Unlike RenameLookup, this search includes the declaration, so the result also covers the
     * symbol's own definition site.
     */
    private class ReferenceSearch(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun searchReferences(): NavigationResult = context.root.references(
            context.workspace,
            position,
            includeDeclaration = true,
        )
    }

    private class ReferenceSearchRunner(
        private val service: RenameService,
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun runReferenceSearch(scope: CoroutineScope): NavigationResult =
            service.queryServerFor {
                ReferenceSearch(context, position).searchReferences()
            }
    }

    private class PrepareRenameLookup(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun prepareRename(): PreparedRename = context.root.prepareRename(context.workspace, position)
    }

    private class ScopedDefinitionLookup(
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun resolveScopedDefinition(): NavigationResult = context.root.definition(context.workspace, position)
    }

    private class ScopedLookupRunner(
        private val service: RenameService,
        private val context: ReplaceContext,
        private val position: Position,
    ) {
        suspend fun runScopedLookup(scope: CoroutineScope): NavigationResult =
            service.queryServerFor {
                ScopedDefinitionLookup(context, position).resolveScopedDefinition()
            }
    }

    private class SymbolDefinitionLookup(
        private val context: ReplaceContext,
        private val target: SymbolTarget,
    ) {
        suspend fun resolveSymbolDefinition(): NavigationResult = context.root.definition(
            context.workspace,
            Position(target.line, target.column),
        )
    }

    private class ReferenceLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        suspend fun resolveReferences(): NavigationResult = context.root.navigate(
            context.workspace,
            Position(job.target.line, job.target.column),
        )
    }

    private class BaseNameResolver(
        private val job: RenameJob,
    ) {
        /**
         * The result is nullable, so callers must handle a symbolName for which the bases give no
         * text.
         */
        suspend fun resolveBaseName(symbolName: String): String? = job.bases.resolveText(symbolName)
    }

    private class DefinitionLookup(
        private val context: ReplaceContext,
        private val job: RenameJob,
    ) {
        suspend fun resolveDefinition(): NavigationResult = context.root.definition(
            context.workspace,
            Position(job.target.line, job.target.column),
        )
    }
}
