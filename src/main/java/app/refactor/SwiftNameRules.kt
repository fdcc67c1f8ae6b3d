/*
 * Configures the shared name rules for .swift files, with Swift's reserved words and the backtick
 * as the quote character.
 */
package app.refactor

/** Swift names: no keyword may be one unless it is written in backticks, as in `` `default` ``. */
class SwiftNameRules : BaseNameRules(
    title = "Swift",
    extensions = setOf("swift"),
    keywords = setOf(
        "associatedtype", "class", "deinit", "enum", "extension", "fileprivate", "func", "import",
        "init", "inout", "internal", "let", "open", "operator", "private", "precedencegroup", "protocol",
        "public", "rethrows", "static", "struct", "subscript", "typealias", "var", "break", "case",
        "catch", "continue", "default", "defer", "do", "else", "fallthrough", "for", "guard", "if", "in",
        "repeat", "return", "throw", "switch", "where", "while", "Any", "as", "await", "false", "is",
        "nil", "self", "Self", "super", "throws", "true", "try",
    ),
) {
    /**
     * The type is a nullable Char, so rule sets for languages without such quoting can leave it
     * null.
     */
    override val quote: Char? = '`'
}
