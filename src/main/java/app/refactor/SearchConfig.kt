/*
 * Holds one language server's launch and language settings and answers per-path questions from
 * them. A path's lowercased extension picks its LSP language id, and that id picks a display name,
 * falling back to the server's label. The mapper defaults to returning the file unchanged, and the
 * startup timeout defaults to 60 seconds.
 */
package app.refactor

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * One language server's settings: its id and [label], the [command] that starts it, and the LSP
 * language ids of the files it reads by extension, its main language first.
 */
class SearchConfig(
    private val id: String,
    private val label: String,
    val command: List<String>,
    private val languageIds: Map<String, String>,
    private val startupTimeout: Duration = 60.seconds,
    private val mapper: (Path, Path) -> Path = { _, file -> file },
) {
    fun serverId(): String = id

    fun label(): String = label

    /** The LSP language id of [path], or null when this server does not read it. */
    fun idFor(path: String): String? =
        languageIds[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    /** The language ids by extension, the main language first. */
    fun rootUris(): Map<String, String> = languageIds

    /** The language [path] is written in, as people name it ("Python", "C++"). */
    fun languageNameFor(path: String): String = idFor(path)?.let { LANGUAGE_NAMES[it] } ?: label

    /** The server's name for [path]'s language. */
    fun serverName(path: String): String = languageNameFor(path)

    /** Maps a file of the open folder (root, file) to the file the server is asked about. */
    fun mapper(): (Path, Path) -> Path = mapper

    /** How long the server may take to start. */
    fun startupTimeout(): Duration = startupTimeout

    private companion object {
        /**
         * For example, "src/App.TSX" gives the extension "tsx", and if languageIds maps it to
         * "typescriptreact" the name is "TypeScript". A path with no dot gives an empty extension,
         * and an id missing from this map falls back to label.
         */
        val LANGUAGE_NAMES = mapOf(
            "python" to "Python", "typescript" to "TypeScript", "typescriptreact" to "TypeScript",
            "javascript" to "JavaScript", "javascriptreact" to "JavaScript", "c" to "C", "cpp" to "C++",
            "go" to "Go", "rust" to "Rust", "java" to "Java", "kotlin" to "Kotlin", "swift" to "Swift",
        )
    }
}
