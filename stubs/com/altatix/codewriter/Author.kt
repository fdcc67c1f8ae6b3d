// Stand-in for the maker's code-writer module: who a recorded change set was made by.
package com.altatix.codewriter

/** Who made a change set. */
enum class Author {
    /** A change the user asked for and reviewed. */
    USER,
}
