/*
 * Searches the files under a path for a text or regex query and builds a match report grouped by
 * line, with a cap on listed ranges. When a plain-text search finds nothing and the query is
 * wrapped in matching quotes, it searches again for the inner text. Both passes share one
 * AsyncTextCache. searchFiles sorts the files by kind and scans each with the compiled pattern,
 * and buildLine cuts each matching line to a window whose match offsets are relative to it.
 */
package app.refactor

import com.altatix.client.response.TextMatchFile
import com.altatix.client.response.TextMatchLine
import com.altatix.client.response.TextMatchRange
import com.altatix.client.response.TextMatchesResponse
import com.altatix.refactor.replace.ReplaceQuery
import java.nio.file.Path
import java.util.LinkedHashMap

class TextReplaceSearch(private val fileLister: FileSymbolLoader) {
  // Text-mode search that treats surrounding quotes as noise: when a quoted
  // search finds nothing, retry without the quotes around the same word.
  suspend fun searchWithQuoteFallback(
    path: Path,
    query: ReplaceQuery,
    textCache: Map<String, String>,
    readDisk: suspend (String) -> String?,
  ): TextMatchesResponse {
    if (query.text.isEmpty()) throw RefactorException(422, "Type what to find.")
    val cache = AsyncTextCache(textCache, readDisk)
    val first = searchFiles(path, query, textCache, cache)
    // A retry happens only for a non-regex query with no matches. unquote returns null unless the
    // trimmed text has at least 3 characters and starts and ends with the same quote character, so
    // "\"foo\"" becomes foo.
    val unquoted = if (!query.regex && first.matches <= 0) unquote(query.text) else null
    if (unquoted == null) return first
    val retry = searchFiles(path, query.copy(text = unquoted), textCache, cache)
    // If the retry also finds nothing, the first response is returned, and it keeps the quoted
    // query text.
    return if (retry.matches > 0) {
      retry.copy(message = "Nothing has ${query.text} with its quotes, so this is $unquoted without them.")
    } else {
      first
    }
  }

  private suspend fun searchFiles(
    path: Path,
    query: ReplaceQuery,
    textCache: Map<String, String>,
    cache: AsyncTextCache,
  ): TextMatchesResponse {
    val pattern = PatternBuilder.toPattern(query)
    val found = FileSearch(fileLister).findFiles(path, query, pattern, cache, textCache.keys)
    // fileKind puts source files (0) before test paths (1) and documentation extensions (2), with
    // ties ordered by path.
    val files = found.sortedWith(compareBy({ fileKind(it) }, { it }))
    var matches = 0
    var listed = 0
    val hits = ArrayList<TextMatchFile>()
    for (file in files) {
      val text = cache.resolveText(file) ?: continue
      val starts = lineStarts(text)
      val byLine = LinkedHashMap<Int, MutableList<IntRange>>()
      var fileMatches = 0
      val matcher = pattern.matcher(text)
      while (matcher.find()) {
        // Zero-length matches are skipped and are not counted in fileMatches.
        if (matcher.end() == matcher.start()) continue
        fileMatches += 1
        // MAX_LINES caps the listed ranges across all files. Later matches still count, and the
        // response reports matches - listed as the unlisted number.
        if (listed < MAX_LINES) {
          listed += 1
          // For a miss, binarySearch returns -(insertion point)-1, so -exact-2 is the line that
          // starts before the offset. With starts [0,10,25] and offset 12, exact is -3, which
          // gives row 1.
          val row = lineIndexOf(starts, matcher.start())
          byLine.getOrPut(row) { ArrayList() }.add(matcher.start() until matcher.end())
        }
      }
      if (fileMatches == 0) continue
      matches += fileMatches
      hits.add(TextMatchFile(file, fileMatches, byLine.entries.map { buildLine(text, starts, it.key, it.value) }))
    }
    return TextMatchesResponse(query.text, matches, hits.size, listed, matches - listed, hits)
  }

  private fun buildLine(text: String, lineStarts: IntArray, index: Int, ranges: List<IntRange>): TextMatchLine {
    val lineStart = lineStarts[index]
    // The line end leaves out the '\n', and the next line also drops a trailing '\r'.
    var lineEnd = if (index + 1 < lineStarts.size) lineStarts[index + 1] - 1 else text.length
    if (lineEnd > lineStart && text[lineEnd - 1] == '\r') lineEnd -= 1
    // A line longer than LINE_LIMIT is windowed to start LEAD characters before its first listed
    // match. A first match at column 300 gives shift 240 and window columns 240 to 480. Ranges
    // that start past the window are dropped, and ranges that cross its end are clipped.
    val shift = if (lineEnd - lineStart <= LINE_LIMIT) 0 else maxOf(0, ranges.first().first - lineStart - LEAD)
    val windowStart = lineStart + shift
    val windowEnd = minOf(lineEnd, windowStart + LINE_LIMIT)
    val shifted = ranges
      .filter { it.first < windowEnd }
      .map { TextMatchRange(it.first - windowStart, minOf(it.last + 1, windowEnd) - windowStart) }
    // Line numbers are reported one-based, and shift gives the column where the excerpt begins.
    return TextMatchLine(index + 1, text.substring(windowStart, windowEnd), shift, shifted)
  }

  private fun unquote(text: String): String? {
    val trimmed = text.trim()
    if (trimmed.length < 3 || trimmed.first() != trimmed.last() || trimmed.first() !in quoteChars) return null
    return trimmed.substring(1, trimmed.length - 1).takeIf { it.isNotBlank() }
  }

  private fun fileKind(path: String): Int {
    // The extension is empty when the path has no dot, so such a file ranks as source or test.
    val extension = path.substringAfterLast('.', "").lowercase()
    return when {
      extension in docExtensions -> 2
      TestPaths.isTestPath(path) -> 1
      else -> 0
    }
  }

  private fun lineStarts(text: String): IntArray {
    val starts = ArrayList<Int>()
    starts.add(0)
    for (index in text.indices) {
      if (text[index] == '\n') starts.add(index + 1)
    }
    return starts.toIntArray()
  }

  private fun lineIndexOf(starts: IntArray, offset: Int): Int {
    val exact = starts.binarySearch(offset)
    return if (exact >= 0) exact else -exact - 2
  }

  companion object {
    private const val MAX_LINES = 2000
    private const val LINE_LIMIT = 240
    private const val LEAD = 60
    private val quoteChars = setOf('"', '\'', '`')
    private val docExtensions = setOf("md", "mdx", "markdown", "txt", "rst", "adoc", "html", "htm")
  }
}
