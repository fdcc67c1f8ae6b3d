package app.refactor

/**
 * Rust names: a letter or underscore opens, letters, digits and underscore follow, and no keyword
 * may be used. A keyword can still be escaped via `r#ident`, e.g. `r#type`, except for the path
 * keywords (`crate`, `self`, `super`, `Self`): writing one of them that way is rejected.
 */
class RustNameRules : BaseNameRules(
    title = "Rust",
    extensions = setOf("rs"),
    keywords = setOf(
        "as", "async", "await", "break", "const", "continue", "crate", "dyn",
        "else", "enum", "extern", "false", "fn", "for", "if", "impl",
        "in", "let", "loop", "match", "mod", "move", "mut", "pub",
        "ref", "return", "self", "Self", "static", "struct", "super", "trait",
        "true", "type", "unsafe", "use", "where", "while",
        "abstract", "become", "box", "do", "final", "macro", "override", "priv",
        "typeof", "unsized", "virtual", "yield", "try",
    ),
) {
    /** The keywords a raw identifier may never be spared from, at all. */
    private val pathKeywords = setOf("crate", "self", "super", "Self")

    override fun toSafeName(name: String): String? {
        // Without the escape, the plain rules apply, and the path keywords are rejected there as
        // ordinary keywords.
        if (!name.startsWith("r#")) return super.toSafeName(name)
        // Everything after the escape is up to the rules of a name.
        val word = name.removePrefix("r#")
        // The path keywords refuse the escape altogether.
        if (word in pathKeywords) return "`$word` cannot be a Rust name, even written raw."
        // The leading `_` lets the base rules check the remaining characters without rejecting a
        // leading digit or a keyword. The first-character rule is then checked here, and `r#`
        // alone is refused. Example: "r#type" checks "_type" and is accepted; "r#1a" is refused.
        val allowed = super.toSafeName("_$word") == null && word.isNotEmpty() && !word[0].isDigit()
        return if (allowed) null else "`$name` is not a Rust name."
    }
}
