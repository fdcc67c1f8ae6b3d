package app.refactor

/** Python names: none of the keywords; and code can reach a name by its text (`getattr`). */
class PythonNameRules : BaseNameRules(
    title = "Python",
    extensions = setOf("py", "pyi"),
    keywords = setOf(
        "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue",
        "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in",
        "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield",
    ),
    dynamic = true,
)
