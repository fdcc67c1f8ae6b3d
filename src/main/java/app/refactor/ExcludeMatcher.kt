/*
 * Reads only the `.gitignore` directly under root, once, when the matcher is built. Each path is
 * then tested against those rules relative to root, joined with "/".
 */
package app.refactor

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.ignore.IgnoreNode

/** The folder's ignore rules: the patterns of the `.gitignore` at [root], read as git reads them. */
internal class ExcludeMatcher(private val root: Path) {
    /**
     * The file is parsed once here, so later edits to it are not seen by this matcher.
     */
    private val rules = IgnoreNode().apply {
        try {
            Files.newInputStream(root.resolve(".gitignore")).use { parse(it) }
        } catch (e: IOException) {
            // No ignore file, or none that can be read: nothing is ignored.
        }
    }

    /** Whether [path], a path under the root, is ignored. */
    fun matches(path: Path, isDirectory: Boolean): Boolean =
        rules.isIgnored(root.relativize(path).joinToString("/"), isDirectory) == IgnoreNode.MatchResult.IGNORED
}
