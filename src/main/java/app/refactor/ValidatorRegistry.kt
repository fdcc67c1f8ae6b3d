package app.refactor

/**
 * Maps a file to the [DialectRules] of its language.
 *
 * The table - which file extension belongs to which language, and the keywords each language
 * reserves - lives in the dialects, not here: this file only holds what the dialects have
 * declared. A file whose extension no language declares gets no rules.
 */
class ValidatorRegistry(validators: List<DialectRules>) {

    /** Each extension mapped to the rules of the language declaring it; a later language wins a shared one. */
    private val validatorsByExtension: Map<String, DialectRules> =
        validators.flatMap { validator -> validator.extensions.map { it to validator } }.toMap()

    /** Finds the language rules governing the file at [path]. */
    fun forPath(path: String): DialectRules? {
        // Only the last path segment is read, so a dot in a folder name is ignored. Example:
        // "src/a.b/Main.KT" gives "kt", and "a.d/Makefile" gives "". Lowercasing means a dialect
        // must declare its extensions in lowercase to be found.
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return validatorsByExtension[extension]
    }

    /**
     * List order matters: for an extension declared twice, the later entry wins.
     */
    companion object {
        /** Every language known to this build. */
        val default: ValidatorRegistry = ValidatorRegistry(
            listOf(
                KotlinNameRules(), JavaNameRules(), GoNameRules(), RustNameRules(), SwiftNameRules(),
                TypeScriptNameRules(), JavaScriptNameRules(), PythonNameRules(),
                CNameRules(), CppNameRules(),
            )
        )
    }
}
