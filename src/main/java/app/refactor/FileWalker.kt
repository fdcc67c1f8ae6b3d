/*
 * Collects regular files under a root as slash-joined paths relative to that root, running the
 * blocking walk on the IO dispatcher so cancelling the coroutine interrupts it. A subdirectory
 * whose name is in the fixed exclusion set, or that the ExcludeMatcher built for the root matches,
 * is pruned with its whole subtree. Collection stops at maxFiles entries, and entries that fail to
 * be read are skipped instead of aborting the walk.
 */
package app.refactor

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class FileWalker(private val maxFiles: Int = 200_000) : FileSymbolLoader {
    override suspend fun listFiles(path: Path): List<String> = runInterruptible(Dispatchers.IO) {
        val matcher = ExcludeMatcher(path)
        val out = ArrayList<String>()
        Files.walkFileTree(
            path,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != path && (dir.fileName.toString() in defaultExcludes || matcher.matches(dir, true)))
                        FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile) {
                        out.add(path.relativize(file).joinToString("/"))
                        // Checked after adding, so reaching the limit yields exactly maxFiles
                        // entries.
                        if (out.size >= maxFiles) return FileVisitResult.TERMINATE
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            },
        )
        out
    }

    companion object {
        internal val defaultExcludes = setOf(
            ".git", ".gradle", ".idea", ".vscode", "node_modules", "build", "dist",
            "out", "target", ".next", ".venv", "venv", "__pycache__", ".mypy_cache",
            ".pytest_cache", "DerivedData", "Pods", ".build", ".swiftpm", "vendor",
        )
    }
}
