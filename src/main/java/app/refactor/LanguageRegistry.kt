package app.refactor

class LanguageRegistry(languages: List<LanguageSupport>) {

  /**
   * toMap keeps the last pair for a repeated extension, so a later language in the list takes over
   * an extension an earlier one also claims.
   */
  private val languagesByExtension =
      languages.flatMap { language -> language.extensions.map { extension -> extension to language } }.toMap()

  /**
   * One title per language, in list order; distinct drops repeats.
   */
  val titles: List<String> = languages.map { it.title }.distinct()

  /** The language a source path is handed to, or null when none is registered for its extension. */
  fun findLanguage(path: String): LanguageSupport? {
    // Dots in directory names are ignored: "a.b/Main.KT" gives the file "Main.KT" and the
    // extension "kt".
    val file = path.substringAfterLast('/')
    val extension = file.substringAfterLast('.', "").lowercase()
    return languagesByExtension[extension]
  }

  /**
   * The language name for a source path: `typescript` for JavaScript, `cpp` for C, otherwise the language's own name;
   * null when none is registered for its extension.
   */
  fun languageNameFor(path: String): String? {
    val language = findLanguage(path) ?: return null
    return when (language) {
      is JavaScriptLanguage -> "typescript"
      is CLanguage -> "cpp"
      else -> language.language
    }
  }

  companion object {
    /**
     * List order matters: where two languages share an extension, the later one is found.
     */
    private val DEFAULT_REGISTRY =
        LanguageRegistry(
            listOf(
                KotlinLanguage(),
                JavaLanguage(),
                TypeScriptLanguage(),
                JavaScriptLanguage(),
                PythonLanguage(),
                GoLanguage(),
                RustLanguage(),
                SwiftLanguage(),
                CLanguage(),
                CppLanguage()))

    fun getDefault(): LanguageRegistry = DEFAULT_REGISTRY
  }
}
