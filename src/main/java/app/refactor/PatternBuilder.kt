package app.refactor

import com.altatix.refactor.replace.ReplaceQuery
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * Builds the search pattern for a query: the text quoted unless it is a regular expression,
 * wrapped so it only matches whole words when that switch is on, case-insensitive unless match
 * case is on.
 */
internal object PatternBuilder {

  fun toPattern(query: ReplaceQuery): Pattern {
    val body = if (query.regex) query.text else Pattern.quote(query.text)
    // Letters, digits, '_' and '$' count as word characters. The group keeps an alternation like
    // "a|b" inside both boundaries.
    val wrapped =
        if (query.wholeWords) "(?<![\\p{L}\\p{N}_\$])(?:$body)(?![\\p{L}\\p{N}_\$])" else body
    val flags =
        Pattern.MULTILINE or
            (if (query.matchCase) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    return try {
      Pattern.compile(wrapped, flags)
    } catch (e: PatternSyntaxException) {
      throw RefactorException(
          422, "That is not a regular expression: ${e.description}.", "fix it, or turn regular expressions off.")
    }
  }
}
