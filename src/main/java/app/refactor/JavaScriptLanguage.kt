/*
 * Registers JavaScript as an untyped variant of the TypeScript language rules, changing only its
 * name, title, extensions and typing flag.
 */
package app.refactor

/**
 * JavaScript files, read with TypeScript's rules: the grammars share their node kinds. Nothing is
 * typed, so no type is asked for or written.
 */
class JavaScriptLanguage : TypeScriptLanguage() {
    override val language = "javascript"
    override val title = "JavaScript"
    override val extensions = setOf("js", "jsx", "mjs", "cjs")
    override val typed = false
}
