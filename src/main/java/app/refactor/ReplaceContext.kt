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

  /** [root], under the names the rename lookups use. */
  val requests: LanguageServerRequests get() = root
  val client: LanguageServerRequests get() = root

  /** The session whose server answered, for reporting a failure. */
  fun serverOutput(): RefactorSession = session
}
