package app.refactor

import com.altatix.refactor.plan.BaseText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class AsyncTextCache(
    private val sourceTexts: Map<String, String>,
    private val loader: suspend (String) -> String?
) : FileContentReader {
    // Each key is loaded once; later callers await the same deferred result.
    private val deferredTexts = ConcurrentHashMap<String, Deferred<BaseText>>()

    suspend fun loadText(key: String): BaseText = coroutineScope {
        val deferred = deferredTexts.computeIfAbsent(key) {
            // LAZY makes the map lambda only build the deferred, and loading starts at the first
            // await. A failure stays cached for that key.
            async(start = CoroutineStart.LAZY) { loadBaseText(key) }
        }
        try {
            deferred.await()
        } catch (cancelled: CancellationException) {
            // A load cancelled with the caller that started it is dropped by the next caller that
            // is still running, which loads the key again.
            ensureActive()
            deferredTexts.remove(key, deferred)
            loadText(key)
        }
    }

    suspend fun resolveText(key: String): String? =
        sourceTexts[key] ?: runCatching { loader(key) }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    override suspend fun read(path: String): String? = resolveText(path)

    suspend fun awaitAllTexts(): Map<String, BaseText> = deferredTexts.mapValues { it.value.await() }

    private suspend fun loadBaseText(key: String): BaseText {
        val onDisk = loader(key)
        // A source text overrides the loaded one. With neither, the base text is empty.
        return BaseText(sourceTexts[key] ?: onDisk ?: "", onDisk)
    }
}
