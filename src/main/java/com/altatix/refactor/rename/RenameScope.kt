package com.altatix.refactor.rename

/** Which modules and files the rename may touch. */
enum class RenameScope(val id: String) {
    PROJECT("project"),
    PRODUCTION("production"),
    TESTS("tests"),
    OPEN_FILES("open"),
    FILE("file");

    companion object {
        /**
         * Unknown or differently cased ids fall back to PROJECT rather than throwing.
         */
        fun fromId(id: String): RenameScope =
            entries.firstOrNull { it.id == id } ?: PROJECT
    }
}
