package app.refactor

import com.altatix.refactor.replace.ReplaceQuery
import java.nio.file.Path
import java.util.regex.Pattern
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Which files a query can touch: the source's files plus the given open files, under the query's
 * directory and passing its mask, whose text matches the pattern. Files are read sixteen at a
 * time; files over 2,000,000 characters or containing a NUL character are skipped.
 */
internal class FileSearch(private val source: FileSymbolLoader) {

  suspend fun findFiles(
      root: Path,
      query: ReplaceQuery,
      pattern: Pattern,
      reader: FileContentReader,
      openFiles: Collection<String>
  ): List<String> {
    // Trimming slashes makes "src", "/src" and "src/" give the same prefix. The trailing '/' keeps
    // "src" from matching "srcgen/...".
    val dir = query.directory.trim('/')
    val prefix = if (dir.isEmpty()) "" else "$dir/"
    val filter = GlobFilter(query.mask)
    val candidates =
        (source.listFiles(root) + openFiles).distinct().filter {
          it.startsWith(prefix) && filter.accepts(it)
        }
    // A plain, case-sensitive text can be checked with a cheap substring test first.
    val literal = if (!query.regex && query.matchCase) query.text else null
    return coroutineScope {
      // At most sixteen files are read at once.
      val semaphore = Semaphore(16)
      candidates
          .map { file ->
            async {
              semaphore.withPermit {
                // A file the reader returns null for is left out.
                val text = reader.read(file) ?: return@withPermit null
                if (text.length <= 2_000_000 &&
                    '\u0000' !in text &&
                    (literal == null || literal in text)) {
                  if (!pattern.matcher(text).find()) null else file
                } else {
                  null
                }
              }
            }
          }
          .awaitAll()
          .filterNotNull()
          .sorted()
    }
  }

  private companion object
}
