package app.refactor

/** JavaScript names: TypeScript's rules; and code can reach a name by its text. */
class JavaScriptNameRules : TypeScriptNameRules("JavaScript", setOf("js", "jsx", "mjs", "cjs"), dynamic = true)
