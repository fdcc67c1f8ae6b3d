package app.refactor

import com.altatix.refactor.code.UseRole
import com.altatix.refactor.target.SymbolKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LanguageRulesTest {

    private val languages = LanguageRegistry.getDefault()
    private val dialects = ValidatorRegistry.default

    private fun parse(path: String, text: String) = ParsedFile.create(path, text)!!

    private fun nodeOf(file: ParsedFile, text: String, occurrence: Int = 0): SyntaxNode {
        var at = -1
        repeat(occurrence + 1) { at = file.text.indexOf(text, at + 1) }
        return file.nodeAt(at)!!
    }

    @Test
    fun javaScriptIsNamedAsTypeScript() {
        assertEquals("typescript", languages.languageNameFor("a.js"))
    }

    @Test
    fun nameUsesOfASmallFunctionCarryTheirRoles() {
        val cases = mapOf(
            "a.kt" to "fun f() {\n    var total = 1\n    total += 2\n    total = 3\n    print(total)\n}\n",
            "a.py" to "def f():\n    total = 1\n    total += 2\n    print(total)\n",
            "a.go" to "package a\nfunc f() {\n\ttotal := 1\n\ttotal += 2\n\ttotal = 3\n\tprint(total)\n}\n",
            "a.ts" to "function f() {\n  let total = 1;\n  total += 2;\n  total = 3;\n  print(total);\n}\n",
            "a.cpp" to "void f(int total) {\n    char buf[total];\n}\n",
        )
        val expected = mapOf(
            "a.kt" to listOf(UseRole.DECLARE, UseRole.READ_WRITE, UseRole.WRITE, UseRole.READ),
            "a.py" to listOf(UseRole.DECLARE, UseRole.READ_WRITE, UseRole.READ),
            "a.go" to listOf(UseRole.DECLARE, UseRole.READ_WRITE, UseRole.WRITE, UseRole.READ),
            "a.ts" to listOf(UseRole.DECLARE, UseRole.READ_WRITE, UseRole.WRITE, UseRole.READ),
            "a.cpp" to listOf(UseRole.DECLARE, UseRole.READ),
        )
        for ((path, text) in cases) {
            val file = parse(path, text)
            val uses = NameUseFinder.collectUses(file.root, file, languages.findLanguage(path)!!)
            assertEquals(expected[path], uses.filter { it.name == "total" }.map { it.role }, path)
        }
    }

    @Test
    fun parametersAndInitializersAreRead() {
        val kotlin = parse("a.kt", "fun f(a: Int, b: String = \"x\") {\n    val c = a + 1\n}\n")
        val rules = languages.findLanguage("a.kt")!!
        val parameters = rules.getParameters(nodeOf(kotlin, "fun").parent!!, kotlin)
        assertEquals(listOf("a", "b"), parameters.map { kotlin.textOf(it.name) })
        assertEquals(listOf("Int", "String"), parameters.map { it.type })
        assertEquals("\"x\"", parameters[1].default?.let(kotlin::textOf))
        assertEquals("a + 1", rules.getInitializer(nodeOf(kotlin, "c"), kotlin)?.let(kotlin::textOf))

        // A method's receiver is no parameter.
        val python = parse("a.py", "class A:\n    def m(self, x, y: int = 2):\n        z = x\n")
        val snake = languages.findLanguage("a.py")!!
        val method = nodeOf(python, "def").parent!!
        assertEquals(listOf("x", "y"), snake.getParameters(method, python).map { python.textOf(it.name) })
        assertEquals("x", snake.getInitializer(nodeOf(python, "z"), python)?.let(python::textOf))

        // One of several declarators has no initializer of its own.
        val script = parse("a.ts", "const a = 1, b = 2;\nconst c = 3;\n")
        val ts = languages.findLanguage("a.ts")!!
        assertNull(ts.getInitializer(nodeOf(script, "a"), script))
        assertEquals("3", ts.getInitializer(nodeOf(script, "c ="), script)?.let(script::textOf))
    }

    @Test
    fun namesAreCheckedAndLocated() {
        assertNull(dialects.forPath("a.kt")!!.toSafeName("`fun`"))
        assertNull(dialects.forPath("a.rs")!!.toSafeName("r#type"))
        assertNull(dialects.forPath("A.java")!!.toSafeName("\$value"))

        // The caret just after a word's last letter is on that word.
        assertEquals(0 to "total", dialects.forPath("a.kt")!!.locateToken("total = 1", 5))
        assertEquals(4 to "count", dialects.forPath("a.py")!!.locateToken("x = count", 9))
    }

    @Test
    fun symbolsAreDescribedAsClassOrMethod() {
        val text = "package shop\n\nclass Cart {\n    fun total(): Int = 0\n}\n"
        val cart = SymbolClassifier.describeSymbol("Cart.kt", text, text.indexOf("Cart"), "Cart")
        assertEquals(SymbolKind.CLASS, cart.kind)
        assertEquals("shop.Cart", cart.qualifiedName)
        val total = SymbolClassifier.describeSymbol("Cart.kt", text, text.indexOf("total"), "total")
        assertEquals(SymbolKind.METHOD, total.kind)
        assertEquals("Cart.total", total.qualifiedName)

        val java = "class Cart {\n    int total() { return 0; }\n}\n"
        assertEquals(SymbolKind.CLASS, SymbolClassifier.describeSymbol("Cart.java", java, java.indexOf("Cart"), "Cart").kind)
        assertEquals(SymbolKind.METHOD, SymbolClassifier.describeSymbol("Cart.java", java, java.indexOf("total"), "total").kind)
    }
}
