package app.refactor

/**
 * Maps a language name to the [LanguageStyle] used in its files; a language without one
 * gets null.
 */
class StyleRegistry(private val stylesByLanguage: Map<String, LanguageStyle>) {

    /**
     * Exact, case-sensitive lookup on the language name.
     */
    fun forLanguage(language: String): LanguageStyle? = stylesByLanguage[language]

    /**
     * Go and Swift share one style class, differing only in the two flags passed.
     */
    companion object {

        /** The styles of every language known to this build. */
        val default: StyleRegistry = StyleRegistry(
            mapOf(
                "kotlin" to KotlinJavaImportRewriter(), "java" to KotlinJavaImportRewriter(),
                "typescript" to TypeScriptImportRewriter(), "javascript" to TypeScriptImportRewriter(),
                "python" to PythonImportRewriter(),
                "go" to PackageScopeRule(true, false), "swift" to PackageScopeRule(false, true),
            )
        )
    }
}
