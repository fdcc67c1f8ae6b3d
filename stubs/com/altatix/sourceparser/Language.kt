// Stand-in for the maker's source-parser module: the languages known by file extension, which of
// them are code, the grammar id the parser reads them with, and their declaration node kinds.
package com.altatix.sourceparser

class Language private constructor(
    /** The grammar id `TreeParser.parse` takes. */
    val id: String,
    val label: String,
    val extensions: Set<String>,
    /** True for a programming language; false for prose and data files. */
    val code: Boolean = true,
    /** The node kinds that declare a type. */
    val types: Set<String> = emptySet(),
    /** The node kinds that declare a function. */
    val functions: Set<String> = emptySet(),
) {
    companion object {
        private val all = listOf(
            Language("kotlin", "Kotlin", setOf("kt", "kts"),
                types = setOf("class_declaration", "object_declaration", "type_alias"),
                functions = setOf("function_declaration")),
            Language("java", "Java", setOf("java"),
                types = setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration",
                    "annotation_type_declaration"),
                functions = setOf("method_declaration", "constructor_declaration")),
            Language("typescript", "TypeScript", setOf("ts", "mts", "cts"),
                types = setOf("class_declaration", "abstract_class_declaration", "interface_declaration",
                    "enum_declaration", "type_alias_declaration"),
                functions = setOf("function_declaration", "generator_function_declaration", "method_definition")),
            Language("tsx", "TSX", setOf("tsx"),
                types = setOf("class_declaration", "abstract_class_declaration", "interface_declaration",
                    "enum_declaration", "type_alias_declaration"),
                functions = setOf("function_declaration", "generator_function_declaration", "method_definition")),
            Language("javascript", "JavaScript", setOf("js", "jsx", "mjs", "cjs"),
                types = setOf("class_declaration"),
                functions = setOf("function_declaration", "generator_function_declaration", "method_definition")),
            Language("python", "Python", setOf("py", "pyi"),
                types = setOf("class_definition"), functions = setOf("function_definition")),
            Language("go", "Go", setOf("go"),
                types = setOf("type_spec"), functions = setOf("function_declaration", "method_declaration")),
            Language("rust", "Rust", setOf("rs"),
                types = setOf("struct_item", "enum_item", "trait_item", "union_item", "type_item"),
                functions = setOf("function_item")),
            Language("swift", "Swift", setOf("swift"),
                types = setOf("class_declaration", "protocol_declaration"), functions = setOf("function_declaration")),
            Language("c", "C", setOf("c"),
                types = setOf("struct_specifier", "enum_specifier", "union_specifier", "type_definition"),
                functions = setOf("function_definition")),
            Language("cpp", "C++", setOf("cpp", "cc", "cxx", "c++", "h", "hpp", "hh", "hxx", "h++", "ipp", "tpp"),
                types = setOf("class_specifier", "struct_specifier", "enum_specifier", "union_specifier",
                    "type_definition"),
                functions = setOf("function_definition")),
            Language("markdown", "Markdown", setOf("md", "markdown"), code = false),
            Language("text", "Plain text", setOf("txt"), code = false),
            Language("json", "JSON", setOf("json"), code = false),
            Language("yaml", "YAML", setOf("yaml", "yml"), code = false),
        )

        private val byExtension = all.flatMap { language -> language.extensions.map { it to language } }.toMap()

        private val byInterpreter = mapOf("python" to "python", "node" to "javascript")

        /**
         * The language of the file at [path], by its extension; a file with none is read by the
         * interpreter its first line names (`#!/usr/bin/env python3`). Null when none is known.
         */
        fun detect(path: String, text: () -> String): Language? {
            val name = path.substringAfterLast('/')
            if ('.' in name) return byExtension[name.substringAfterLast('.').lowercase()]
            val shebang = text().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            val id = byInterpreter.entries.firstOrNull { it.key in shebang }?.value ?: return null
            return all.first { it.id == id }
        }

        fun forPath(path: String, text: () -> String): Language? = detect(path, text)

        fun fromPath(path: String, text: () -> String): Language? = detect(path, text)
    }
}
