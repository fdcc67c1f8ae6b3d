/*
 * Enumerates symbol kinds, each with a string id and a type flag.
 */
package com.altatix.refactor.target

/**
 * The type flag defaults to false, so only the seven entries that pass true count as types.
 */
enum class SymbolKind(val id: String, val type: Boolean = false) {
    CLASS("class", true),
    INTERFACE("interface", true),
    ENUM("enum", true),
    OBJECT("object", true),
    STRUCT("struct", true),
    TRAIT("trait", true),
    TYPE("type", true),
    FUNCTION("function"),
    METHOD("method"),
    PROPERTY("property"),
    FIELD("field"),
    PARAMETER("parameter"),
    VARIABLE("variable"),
    SYMBOL("symbol"),
}
