package com.altatix.refactor.plan

/** What kind of text a change touches. */
enum class ChangeKind(val id: String) {
    /**
     * Each id is its constant's name in lowercase, and no two ids repeat.
     */
    DECLARATION("declaration"), CODE("code"), IMPORT("import"),
    COMMENT("comment"), STRING("string"), TEXT("text"), DYNAMIC("dynamic")
}
