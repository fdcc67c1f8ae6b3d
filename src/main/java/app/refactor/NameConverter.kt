/*
 * Rewrites every word-bounded occurrence of a name in a text, in each of its naming styles, to the
 * same style of a target name. buildVariants uses splitWords to split both names into lowercase
 * words and rebuilds them as Pascal, camel, snake, upper snake and kebab pairs, longest source
 * first. replaceNameVariants then scans the text once, and at each position takes the first pair
 * whose source matches with a boundary on both sides per isWordStart and isWordEnd.
 */
package app.refactor

import java.util.Locale

object NameConverter {

    fun replaceNameVariants(text: String, source: String, target: String): String? {
        if (source.isEmpty() || target.isEmpty()) {
            return null
        }

        val variants = buildVariants(source, target)
        val result = StringBuilder()
        var index = 0
        var changed = false

        while (index < text.length) {
            // Because the list is sorted longest first, the first hit is the longest fitting
            // variant, so a shorter variant cannot split a longer match.
            val variant = variants.firstOrNull { (sourceVariant, _) ->
                text.startsWith(sourceVariant, index) &&
                    isWordStart(text, index, sourceVariant) &&
                    isWordEnd(text, index + sourceVariant.length, sourceVariant)
            }
            if (variant != null) {
                val (sourceVariant, targetVariant) = variant
                result.append(targetVariant)
                // Matched text is skipped whole, so a replacement is never scanned again.
                index += sourceVariant.length
                changed = true
            } else {
                result.append(text[index])
                index++
            }
        }

        val updated = result.toString()
        // Null means nothing changed, whether nothing matched or every match replaced a variant
        // with identical text.
        return updated.takeIf { changed && it != text }
    }

    private fun buildVariants(source: String, target: String): List<Pair<String, String>> {
        val sourceWords = splitWords(source)
        val targetWords = splitWords(target)
        if (sourceWords.isEmpty() || targetWords.isEmpty()) {
            return emptyList()
        }

        // A target that already starts uppercase is kept as written, so "HTTPClient" stays as is
        // rather than becoming "HttpClient".
        val targetPascal = if (target.first().isUpperCase()) {
            target
        } else {
            targetWords.joinToString("") { it.capitalize() }
        }
        val targetCamel = if (target.first().isLowerCase() && '_' !in target && '-' !in target) {
            target
        } else {
            targetWords.first() + targetWords.drop(1).joinToString("") { it.capitalize() }
        }

        // Where two styles give the same source string, distinctBy keeps the first of them, so
        // Pascal wins over camel, for example.
        val pairs = listOf(
            (if (source.first().isUpperCase()) {
                source
            } else {
                sourceWords.joinToString("") { it.capitalize() }
            }) to targetPascal,
            (if (source.first().isLowerCase() && '_' !in source && '-' !in source) {
                source
            } else {
                sourceWords.first() + sourceWords.drop(1).joinToString("") { it.capitalize() }
            }) to targetCamel,
            sourceWords.joinToString("_") to targetWords.joinToString("_"),
            sourceWords.joinToString("_") { it.uppercase() } to targetWords.joinToString("_") { it.uppercase() },
            sourceWords.joinToString("-") to targetWords.joinToString("-"),
        )

        // Longest source variants are tried first
        return pairs
            .distinctBy { it.first }
            .sortedByDescending { it.first.length }
    }

    /**
     * For "parseHTTPResponse" the H splits after lowercase "e", T and P stay joined, and R splits
     * because the next character is lowercase, giving [parse, http, response].
     */
    fun splitWords(text: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) {
                words += current.toString().lowercase()
                current.clear()
            }
        }

        text.forEachIndexed { index, char ->
            when {
                char == '_' || char == '-' || char == '.' || char == ' ' -> flush()
                char.isUpperCase() -> {
                    val previous = text.getOrNull(index - 1)
                    val next = text.getOrNull(index + 1)
                    if (
                        previous != null &&
                        (
                            previous.isLowerCase() ||
                                previous.isDigit() ||
                                (previous.isUpperCase() && next?.isLowerCase() == true)
                            )
                    ) {
                        flush()
                    }
                    current.append(char)
                }

                else -> current.append(char)
            }
        }
        flush()
        return words
    }

    private fun isWordStart(text: String, index: Int, variant: String): Boolean {
        if (index == 0) {
            return true
        }
        val previous = text[index - 1]
        if (previous == '_' || previous == '-' || previous == '.' || !previous.isLetterOrDigit()) {
            return true
        }
        // An uppercase variant may also start inside camel case, as "Name" within "userName".
        return variant.first().isUpperCase() && (previous.isLowerCase() || previous.isDigit())
    }

    // A match may end at a word boundary, optionally followed by a plural suffix
    private fun isWordEnd(text: String, index: Int, variant: String): Boolean {
        val remaining = text.substring(index)
        // For "users" and variant "user", the empty suffix fails on 's', then suffix "s" reaches
        // the end of the text and matches.
        for (suffix in listOf("", "s", "es")) {
            if (remaining.startsWith(suffix)) {
                val next = remaining.getOrNull(suffix.length) ?: return true
                if (next == '_' || next == '-' || next == '.' || !next.isLetterOrDigit()) {
                    return true
                }
                if (next.isUpperCase() && (variant.last().isLowerCase() || variant.last().isDigit())) {
                    return true
                }
                // A digit may follow the bare name but not a plural suffix.
                if (next.isDigit() && suffix.isEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only the first character is uppercased, using the root locale.
     */
    private fun String.capitalize(): String =
        if (isNotEmpty()) first().toString().uppercase(Locale.ROOT) + substring(1) else this
}
