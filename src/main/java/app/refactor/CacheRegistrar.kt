/*
 * A callback through which services publish named caches to the server.
 */
package app.refactor

import com.altatix.cache.CacheReport

/** Where a cache is made visible, by name, with its report and a way to clear it. */
fun interface CacheRegistrar {
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit)
}
