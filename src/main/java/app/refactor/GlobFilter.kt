package app.refactor

import java.nio.file.FileSystems
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.regex.PatternSyntaxException

/**
 * A file mask: comma-separated glob patterns, an optional leading `!` to exclude. A mask with
 * only negations matches everything not excluded; one with positives matches only them. The rules
 * match the file name, or the whole relative path when the glob contains a `/`.
 */
internal class GlobFilter(mask: String) {

  /**
   * The Boolean records whether the glob contains '/', so it is matched against the whole path
   * rather than the file name.
   */
  private val includes = ArrayList<Pair<PathMatcher, Boolean>>()
  private val excludes = ArrayList<Pair<PathMatcher, Boolean>>()

  init {
    mask.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
      val negated = part.startsWith("!")
      val glob = part.removePrefix("!").trim()
      // A bare "!" leaves an empty glob and is skipped instead of being compiled.
      if (glob.isEmpty()) return@forEach
      val matcher =
          try {
            FileSystems.getDefault().getPathMatcher("glob:$glob")
          } catch (e: PatternSyntaxException) {
            throw RefactorException(
                422, "The file mask `$glob` is not one a file can match.", "fix it, or clear the mask.")
          }
      (if (negated) excludes else includes) += (matcher to ('/' in glob))
    }
  }

  fun accepts(path: String): Boolean {
    val p =
        try {
          Path.of(path)
        } catch (e: InvalidPathException) {
          // A path the platform cannot parse is never accepted.
          return false
        }
    // A path with no name element, such as a root, is rejected.
    val name = p.fileName ?: return false
    // With no positive patterns, every path counts as included.
    val included = includes.isEmpty() || matchesAny(p, name, includes)
    // An exclusion overrides any inclusion.
    return included && !matchesAny(p, name, excludes)
  }

  private fun matchesAny(path: Path, name: Path, list: List<Pair<PathMatcher, Boolean>>): Boolean =
      list.any { (matcher, fullPath) -> matcher.matches(if (fullPath) path else name) }
}
