/*
 * Supplies Kotlin's naming rules to BaseNameRules: which file extensions they cover, the hard
 * keywords a new name may never be, and the backtick as the quote character.
 */
package app.refactor

/**
 * Kotlin names: the hard keywords are refused, the soft ones (`data`, `value`, `by`...) are names
 * like any other, and a name in backticks is taken as it stands.
 */
class KotlinNameRules : BaseNameRules(
    title = "Kotlin",
    extensions = setOf("kt", "kts"),
    keywords = setOf(
        "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in",
        "interface", "is", "null", "object", "package", "return", "super", "this", "throw", "true",
        "try", "typealias", "typeof", "val", "var", "when", "while",
    ),
) {
    override val quote: Char? = '`'
}
