/*
 * Checks that ParsedFile maps string offsets to syntax nodes and back in every supported language,
 * even when multi-byte text comes before the node. The `é` and the emoji take more bytes than
 * characters, so any mix-up between byte and character offsets would move the found node away from
 * `total`.
 */
package app.refactor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ParsedFileTest {

    /** Each language's file, with a string of multi-byte characters before the name `total`. */
    private val files = mapOf(
        "a.kt" to "val s = \"héllo 😀\"\nval total = 1\n",
        "A.java" to "class A { String s = \"héllo 😀\"; int total = 1; }\n",
        "a.ts" to "const s: string = \"héllo 😀\";\nconst total: number = 1;\n",
        "a.tsx" to "const s = <b>héllo 😀</b>;\nconst total = 1;\n",
        "a.js" to "const s = \"héllo 😀\";\nconst total = 1;\n",
        "a.py" to "s = \"héllo 😀\"\ntotal = 1\n",
        "a.go" to "package a\n\nvar s = \"héllo 😀\"\nvar total = 1\n",
        "a.rs" to "const S: &str = \"héllo 😀\";\nconst total: i32 = 1;\n",
        "a.swift" to "let s = \"héllo 😀\"\nlet total = 1\n",
        "a.c" to "const char *s = \"héllo 😀\";\nint total = 1;\n",
        "a.cpp" to "auto s = \"héllo 😀\";\nint total = 1;\n",
    )

    @Test
    fun everyLanguageFindsTheNameAfterMultiByteText() {
        for ((path, text) in files) {
            val parsed = ParsedFile.create(path, text)!!
            // A sample that does not parse cleanly fails here, before any lookup.
            assertFalse(parsed.root.hasError, path)
            val offset = text.indexOf("total")
            // `offset + 2` lands inside `total`. The node found must still cover exactly `offset`
            // to `offset + 5`, the five characters of the name.
            val node = parsed.nodeAt(offset + 2)!!
            assertEquals("total", parsed.textOf(node), path)
            assertEquals(offset, parsed.startOffset(node), path)
            assertEquals(offset + 5, parsed.endOffset(node), path)
            // One object per node: the same node is found from its parent.
            assertSame(node, node.parent!!.children.single { it.startByte == node.startByte && it.endByte == node.endByte }, path)
        }
    }
}
