/*
 * Tests the string helpers in hydraulic.kotlin.utils.text with worked inputs: brace expansion and
 * collapse, edit distance, line handling, quoted splitting, JSON rendering, casing, truncation,
 * hex, arrow splitting and regex group replacement.
 */
package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.InputNotSortedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TextTest {
    @Test
    fun braceExpand() {
        // Groups multiply out left to right: 2 × 2 choices give four strings, and the first group
        // varies slowest.
        assertEquals(listOf("abde", "abdf", "acde", "acdf"), "a{b,c}d{e,f}".braceExpand())
        assertEquals(listOf("xa1", "xa2", "xb", "y"), "{x{a{1,2},b},y}".braceExpandToSequence().toList())
        // A group with one item yields that item and an empty group yields nothing, while a comma
        // outside braces stays literal.
        assertEquals(listOf("ab", "a,b"), "{a}{}b".braceExpand() + "a,b".braceExpand())
        assertThrows<IllegalArgumentException> { "a{b".braceExpand() }
        assertThrows<IllegalArgumentException> { "a}b{".braceExpand() }
    }

    @Test
    fun braceCollapse() {
        // Sorted inputs that share a prefix merge into one group, and unrelated ones stay
        // separate.
        assertEquals(listOf("a{b,c}", "xd"), listOf("ab", "ac", "xd").braceCollapse())
        assertEquals(listOf("a{b,c}d"), "a{b,c}d".braceExpand().braceCollapse())
        // An empty alternative stands for the shorter string "a".
        assertEquals(listOf("a{,a}"), listOf("a", "aa").braceCollapse())
        // The reported index is the element that is smaller than the one before it, so "b" at 2.
        assertEquals(2, assertThrows<InputNotSortedException> { listOf("a", "c", "b").braceCollapse() }.index)
    }

    @Test
    fun editDistance() = assertEquals(3, "kitten".editDistance("sitting"))

    @Test
    fun lines() {
        // Both \r\n and \n split lines, and a trailing break yields a final empty line.
        assertEquals(listOf("a", "b", ""), "a\r\nb\n".splitToLineList())
        // The separator also follows the last line.
        assertEquals("a\nb\n", sequenceOf("a", "b").joinToLines(separator = "\n"))
        assertEquals("  * a\n  * b\n", listOf("a", "b").bulletedList("\n", indent = 2, bullet = "*"))
        assertEquals("a\nb\nc\n", "c\r\na\nb".sortLines().toUNIXLineEndings())
        assertEquals(-1, "a\nb".compareLines("a\r\nb"))
        assertEquals(1, "a\nb".compareLines("a\nc"))
        assertEquals(1, "a".compareLines("a\nb"))
    }

    /**
     * Each token is paired with the quote character that enclosed it, or null. Inner spaces
     * survive inside quotes, and a backslash escapes a quote in a bare token.
     */
    @Test
    fun splitQuoted() = assertEquals(
        listOf("cmd" to null, "two  words" to '"', "x" to '\'', "a\"b" to null),
        """ cmd  "two  words" 'x' a\"b """.splitQuoted().toList()
    )

    @Test
    fun asJSON() {
        assertEquals(
            """{ "s": "q\"\n\u0009\\", "l": [ 1, { "b": true }, [] ] }""",
            mapOf("s" to "q\"\n\t\\", "n" to null, "l" to listOf(1, mapOf("b" to true), listOf<Int>())).asJSON
        )
        // A value of an unsupported type throws IllegalStateException.
        assertThrows<IllegalStateException> { mapOf("x" to Any()).asJSON }
    }

    @Test
    fun casing() {
        // In a run of capitals, the last one starts the next word: "XMLP" becomes "XML P".
        assertEquals("XML Parser Test", "XMLParserTest".withSpacesBetweenRunTogetherWords())
        assertEquals("my-url-parser", "myURLParser".toKebabCase())
        assertEquals("hello-world", "Hello World".toKebabCase())
        assertEquals("Foo bar baz", "foo-bar-baz".fromKebabCaseTo(CasingStyle.NATURAL_CASE))
        assertEquals("FooBarBaz", "foo-bar-baz".fromKebabCaseTo(CasingStyle.PASCAL_CASE))
        assertEquals("fooBarBaz", "foo-bar-baz".fromKebabCaseTo(CasingStyle.CAMEL_CASE))
        assertThrows<IllegalArgumentException> { "foo bar".fromKebabCaseTo(CasingStyle.CAMEL_CASE) }
    }

    @Test
    fun truncateAndHex() {
        // The ellipsis is added only when the input is longer than the limit.
        assertEquals("abc…", "abcdef".truncate(3))
        assertEquals("abc", "abc".truncate(3))
        // Each byte becomes two lower-case hex digits, and -1 gives ff.
        assertEquals("000fff", byteArrayOf(0, 15, -1).toHexString())
    }

    @Test
    fun splitArrow() {
        // Both sides are trimmed, and a missing right side is null unless requireBothSides is set;
        // more than one arrow is rejected.
        assertEquals("a" to "b", splitArrow(" a -> b "))
        assertEquals("a" to null, splitArrow("a"))
        assertThrows<IllegalArgumentException> { splitArrow("a", requireBothSides = true) }
        assertThrows<IllegalArgumentException> { splitArrow("a -> b -> c") }
    }

    @Test
    fun replaceGroupMatch() =
        assertEquals("a <B> c <D>", Regex("<(\\w)>").replaceGroupMatch("a <b> c <d>", 0) { it.uppercase() })
}
