/*
 * Returns the paths whose cached text contains the needle, reading at most 16 files at once and
 * keeping the input order. Files with no text, over 2,000,000 characters, or containing a NUL
 * character are left out.
 */
package app.refactor

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ParallelSearch {
    suspend fun searchFiles(files: Collection<String>, needle: String, cache: AsyncTextCache): List<String> = coroutineScope {
        val gate = Semaphore(16)
        files.map { path ->
            async {
                gate.withPermit {
                    val text = cache.resolveText(path)
                    // skip oversized and binary (NUL-containing) contents
                    if (text != null && text.length <= 2_000_000 && text.contains(needle) && !text.contains('\u0000')) path else null
                }
            }
        }.awaitAll().filterNotNull()
    }
}
