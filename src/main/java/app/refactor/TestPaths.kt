/*
 * Judges a path as test code when any directory segment is a known test folder, or else when the
 * file name's part before its first dot, or one of its middle extensions, marks a test.
 */
package app.refactor

/**
 * Whether a file is test code, by where it lives and what it is
 * called.
 */
object TestPaths {
    private val testDirNames = setOf(
        "test", "tests", "__tests__", "spec", "specs",
        "androidTest", "testFixtures", "integrationTest", "e2e"
    )

    fun isTestPath(path: String): Boolean {
        val segments = path.split('/')

        if (segments.dropLast(1).any { it in testDirNames }) return true

        val name = segments.last()
        val base = name.substringBefore('.')
        // Takes only the middle parts: "app.test.js" gives ["test"], while "test.js" gives none.
        val extensions = name.split('.').drop(1).dropLast(1)
        return base.endsWith("Test") || base.endsWith("Tests") ||
            base.endsWith("Spec") || base.endsWith("IT") ||
            base.startsWith("test_") || base.endsWith("_test") ||
            base.endsWith("_spec") || "test" in extensions || "spec" in extensions
    }
}
