package app.refactor

import java.nio.file.Path

// What a strategy needs: the file, the search, the session, and the file's words.
class ReplaceContext(
  val path: Path,
  val config: SearchConfig,
  val session: RefactorSession,
  val text: String,
  val workspace: DocumentIdentifier,
) {
  /**
   * Calls session.requests() on every access.
   */
  val root: LanguageServerRequests get() = session.requests()
}
