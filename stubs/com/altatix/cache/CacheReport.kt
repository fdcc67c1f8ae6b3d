// Stand-in for the maker's cache module: what a registered cache reports about itself.
package com.altatix.cache

/** A cache's [name], where it is kept ([storage]), how many [entries] it holds, and its [policy]. */
data class CacheReport(
    val name: String,
    val storage: String,
    val entries: Int,
    val policy: String,
)
