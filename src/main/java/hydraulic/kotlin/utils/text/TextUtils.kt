/*
 * Provides text helpers: line splitting and joining, shell-style argument splitting, a small JSON
 * writer for maps, casing conversions and line-by-line comparison. Lines are split on '\n' with a
 * trailing '\r' dropped, and sortLines and compareLines build on that split. JSON output recurses:
 * asJSON writes the braces and entries, and appendValue picks a format by value type and calls
 * back into asJSON for nested maps.
 */
package hydraulic.kotlin.utils.text

private val escapableChars = setOf('"', '\'', '\\')
private const val NEWLINE = '\n'.toInt()
private const val BACKSLASH = '\\'.toInt()
private const val DOUBLE_QUOTE = '"'.toInt()

/**
 * Splits only on '\n' and then drops one trailing '\r', so "a\r\nb" gives "a" and "b". A trailing
 * newline yields a final empty string.
 */
fun CharSequence.splitToLineSequence(): Sequence<String> = splitToSequence('\n').map {
    if (it.isNotEmpty() && it.last() == '\r') it.dropLast(1)
    else it
}

fun CharSequence.splitToLineList(): List<String> = splitToLineSequence().toList()

/**
 * The prefix goes before every item, and the separator also follows the last item. With separator
 * "\n", listOf(1, 2) gives "1\n2\n", and an empty input gives just the separator.
 */
fun <T> Iterable<T>.joinToLines(
    prefix: String = "",
    separator: String = System.lineSeparator(),
    transform: (T) -> String = { it.toString() }
): String = joinToString(separator = separator, transform = { prefix + transform(it) }) + separator

fun <T> Sequence<T>.joinToLines(
    prefix: String = "",
    separator: String = System.lineSeparator(),
    transform: (T) -> String = { it.toString() }
): String = joinToString(separator = separator, transform = { prefix + transform(it) }) + separator

/**
 * The per-item prefix is the indent spaces, then the bullet, then a space, so indent 2 renders "
 * • x".
 */
fun <T> Iterable<T>.bulletedList(
    separator: String = System.lineSeparator(),
    indent: Int = 0,
    bullet: String = "•",
    transform: (T) -> String = { it.toString() }
): String = joinToLines(" ".repeat(indent) + bullet + " ", separator, transform)

/**
 * Splits a String into args, handling single and double quotes. Basically un-parse an input args String.
 */
fun String.splitQuoted(): Sequence<Pair<String, Char?>> {
    // Trimming first keeps leading and trailing spaces from starting or ending an argument.
    val string = trim()
    val lastIndex = string.lastIndex
    // Each pair holds the argument text and the quote character that last closed inside it, or
    // null if it was never quoted. For example, `cp "my file" x` yields ("cp", null), ("my file",
    // '"') and ("x", null).
    return sequence {
        var arg = StringBuilder()
        var closingQuote: Char? = null

        var openQuote: Char? = null
        var i = 0
        // Set after an argument is emitted at an unquoted space. The next pass resets state and
        // reaches i++, which is how the space is consumed.
        var needSpace = false

        while (true) {
            if (needSpace) {
                needSpace = false
                closingQuote = null
                arg.clear()
            } else if (i > lastIndex) {
                // At the end of input the pending argument is emitted unless it is blank, so an
                // empty quoted argument such as "" produces nothing.
                arg.toString().takeIf(String::isNotBlank)?.let { yield(it to closingQuote) }
                break
            } else if (string[i] == ' ' && openQuote == null) {
                needSpace = true
                arg.toString().takeIf(String::isNotBlank)?.let { yield(it to closingQuote) }
                // the space itself is skipped when the pending arg is cleared
                continue
            } else if ((string[i] == '"' || string[i] == '\'') && openQuote == null) {
                // Quote characters are never appended. Only the same character closes the quote,
                // so 'it"s' keeps the inner double quote literally.
                openQuote = string[i]
            } else if ((string[i] == '"' || string[i] == '\'') && openQuote == string[i]) {
                openQuote = null
                closingQuote = string[i]
            } else if (string[i] == '\\' && i != lastIndex && string[i + 1] in escapableChars) {
                arg.append(string[++i])
            } else {
                arg.append(string[i])
            }
            i++
        }
    }
}

private fun StringBuilder.appendValue(value: Any?) {
    when (value) {
        is String -> {
            append('"')
            value.codePoints().forEach {
                when (it) {
                    DOUBLE_QUOTE -> append("\\\"")
                    BACKSLASH -> append("\\\\")
                    NEWLINE -> append("\\n")
                    in 0x0..0x1F -> append("\\u00" + it.toString(16).padStart(2, '0'))
                    else -> appendCodePoint(it)
                }
            }
            append('"')
        }
        is Number -> append(value)
        is Boolean -> append(value)
        is Map<*, *> -> {
            if (value.isEmpty()) append("{}")
            else {
                // Only the first entry's key is checked before the map is cast for recursive
                // rendering.
                require(value.entries.first().key is String) {
                    "Cannot render any map type except Map<String, Any>"
                }
                append((value as Map<String, Any?>).asJSON)
            }
        }
        is List<*> -> {
            // Non-empty lists render with inner padding, as "[ 1, \"a\" ]", and each element goes
            // through appendValue again.
            if (value.isEmpty()) append("[]")
            else append("[ ").also {
                value.forEachIndexed { i, it ->
                    appendValue(it).also {
                        if (i < value.lastIndex) append(", ")
                    }
                }
            }.append(" ]")
        }
        null -> append("null")
        else -> error("Unsupported type in json map: ${value::class.java.name}")
    }
}

val Map<String, Any?>.asJSON: String
    get() = buildString {
        asJSON(this)
    }

/**
 * Entries with null values are skipped entirely, and `first` counts only written entries, so
 * {a=null, b=1} renders as { "b": 1 }. An empty map gives "{  }". The receiver map is returned.
 */
fun Map<String, Any?>.asJSON(to: StringBuilder) = apply {
    to.append("{ ")
    var first = true
    entries.toList().forEach { (key, value) ->
        value?.also {
            if (first) {
                first = false
            } else {
                to.append(", ")
            }
            to.appendValue(key)
            to.append(": ")
                .appendValue(value)
        }
    }
    to.append(" }")
}

/**
 * A space goes before any non-initial uppercase letter that has a lowercase neighbour on either
 * side, so "parseHTTPRequest" becomes "parse HTTP Request".
 */
fun CharSequence.withSpacesBetweenRunTogetherWords(): String = buildString {
    for (i in this@withSpacesBetweenRunTogetherWords.indices) {
        if (i != 0 && this@withSpacesBetweenRunTogetherWords[i].isUpperCase()) {
            if (
                (i != this@withSpacesBetweenRunTogetherWords.lastIndex && this@withSpacesBetweenRunTogetherWords[i + 1].isLowerCase()) ||
                (i != 0 && this@withSpacesBetweenRunTogetherWords[i - 1].isLowerCase())
            ) {
                append(' ')
            }
        }
        append(this@withSpacesBetweenRunTogetherWords[i])
    }
}

/**
 * For "parseHTTPRequest", H adds a hyphen after "parse" and "TTPR" append lowercase. At 'e', the
 * acronym branch inserts a hyphen before the last letter, giving "parse-http-request". A space
 * becomes a hyphen unless one was just written.
 */
fun String.toKebabCase(): String = buildString {
    var wasUpper = false
    for ((i, char) in this@toKebabCase.withIndex()) {
        if (char.isUpperCase()) {
            if ((i > 0) && !wasUpper && this.last() != '-') append("-")
            append(char.lowercase())
            wasUpper = true
        } else if (char == ' ' && this.lastOrNull() != '-') {
            append('-')
        } else {
            // handle acronyms
            if (i > 1 && wasUpper && this[lastIndex - 1] != '-') insert(lastIndex, '-')
            append(char)
            wasUpper = false
        }
    }
}

/**
 * Hyphens act as word breaks. NATURAL_CASE capitalises only the first word and joins with spaces
 * ("my-value" becomes "My value"). Otherwise every word is capitalised and joined, giving
 * "MyValue" for PASCAL_CASE and "myValue" for any other style.
 */
fun String.fromKebabCaseTo(toStyle: CasingStyle): String {
    require(indexOf(' ') == -1) {
        "Input string for case conversion cannot have spaces in it: '$this'"
    }
    return replace('-', ' ').split(' ').let {
        if (toStyle == CasingStyle.NATURAL_CASE) {
            it.first().replaceFirstChar(Char::uppercaseChar).let { first -> listOf(first)+it.drop(1) }.joinToString(" ")
        } else {
            val firstRemapped = it.joinToString(separator = "") { it.replaceFirstChar {
                it.uppercaseChar()
            } }
            if (toStyle == CasingStyle.PASCAL_CASE) firstRemapped
            else firstRemapped.replaceFirstChar(Char::lowercaseChar)
        }
    }
}

/**
 * The ellipsis is added after toLength characters, so the result can exceed toLength.
 */
fun String.truncate(toLength: Int, ellipsis: String = "…") = if (length > toLength) {
    substring(0, toLength) + ellipsis
} else this

/**
 * Each byte becomes two lowercase hex digits, and the formatter treats negative bytes as unsigned,
 * so -1 gives "ff".
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/**
 * Sorts the lines of this [String].
 */
fun String.sortLines(): String = splitToLineSequence().sorted().asIterable().joinToLines()

/**
 * Normalizes line breaks in this [CharSequence].
 */
fun CharSequence.toUNIXLineEndings() = buildString {
    // Removes every '\r', including lone ones not followed by '\n'.
    for (c in this@toUNIXLineEndings) {
        if (c == '\r') continue
        append(c)
    }
}

/**
 * Compares the line encodings of 2 strings, ignoring different types
 * and just comparing the line contents.
 *
 * - Returns `-1` if identical.
 * - Returns index of the line where the difference occured
 * if not identical.
 */
fun String.compareLines(other: String): Int {
    var currentLine = 0

    val ours = splitToLineSequence().iterator()
    val theirs = other.splitToLineSequence().iterator()

    while (ours.hasNext() && theirs.hasNext()) {
        if (ours.next() != theirs.next()) {
            return currentLine
        } else currentLine++
    }

    // If one text has extra lines, the returned index is that of the first extra line. "a\nb"
    // against "a" returns 1, and so does "a\n" against "a", because of the trailing empty line.
    if (ours.hasNext() != theirs.hasNext()) {
        return currentLine
    } else return -1
}

/**
 * The arrow must have spaces on both sides, so "a -> b" gives ("a", "b") while "a->b" is a single
 * left part with null on the right.
 */
fun splitArrow(string: String, requireBothSides: Boolean = false): Pair<String, String?> = string.split(" -> ").let {
    return@let when (it.size) {
        0 -> throw IllegalArgumentException("Empty string not valid.")
        1 -> if(requireBothSides) throw IllegalArgumentException("Must map one thing to another with a ->") else Pair(it[0].trim(), null)
        2 -> Pair(it[0].trim(), it[1].trim())
        else -> throw IllegalArgumentException("String may not contain more than one arrow: $string")
    }
}

fun Regex.replaceGroupMatch(
    string: CharSequence,
    groupIndex: Int,
    transform: (String) -> String
): String = replace(string) {
    // groupIndex counts capture groups from zero, hence +1 past the whole-match group. The match
    // is rebuilt from the text before the group, the transformed group and the text after it. If
    // the group did not take part, the match is kept as is. For example, Regex("a(\\d)") with
    // index 0 mapping to "x" turns "a1" into "ax".
    it.groups[groupIndex + 1]?.let { group ->
        string.substring(it.range.first until group.range.first)+
        transform(group.value)+
        string.substring(group.range.last + 1..it.range.last)
    } ?: it.value
}
