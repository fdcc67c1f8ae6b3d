package app.refactor

/** Go names: letters, digits and `_`, and none of the 25 keywords. */
class GoNameRules : BaseNameRules(
    title = "Go",
    extensions = setOf("go"),
    keywords = setOf(
        "break", "case", "chan", "const", "continue", "default", "defer", "else", "fallthrough", "for",
        "func", "go", "goto", "if", "import", "interface", "map", "package", "range", "return", "select",
        "struct", "switch", "type", "var",
    ),
)
