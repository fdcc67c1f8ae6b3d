package app.refactor

/** TypeScript names: `$` may stand anywhere in a name, and no reserved word may be one. */
open class TypeScriptNameRules(
    title: String = "TypeScript",
    extensions: Set<String> = setOf("ts", "tsx", "mts", "cts"),
    dynamic: Boolean = false,
) : BaseNameRules(title, extensions, KEYWORDS, dynamic) {

    override val startExtras: Set<Char> = setOf('$')

    companion object {
        /** The reserved words of JavaScript, with those strict mode adds. */
        val KEYWORDS = setOf(
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
            "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "import", "in",
            "instanceof", "new", "null", "return", "super", "switch", "this", "throw", "true", "try",
            "typeof", "var", "void", "while", "with", "implements", "interface", "let", "package",
            "private", "protected", "public", "static", "yield",
        )
    }
}
