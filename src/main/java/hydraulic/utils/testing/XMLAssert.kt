package hydraulic.utils.testing

import java.util.function.Function
import org.xmlunit.builder.DiffBuilder
import org.xmlunit.builder.Input

@JvmOverloads
fun assertXMLEqual(
    expected: String,
    actual: String,
    diffBuilderTransformer: Function<DiffBuilder, DiffBuilder>? = null
) {
    // Whitespace is normalized before comparing, so indentation and line breaks between elements
    // never count as differences.
    with(DiffBuilder.compare(Input.fromString(expected)).withTest(Input.fromString(actual)).normalizeWhitespace()) {
        // Falls back to the untransformed builder when no transformer is given or it returns null.
        val diff = (diffBuilderTransformer?.apply(this) ?: this).build()

        if (diff.hasDifferences()) {
            // The message lists every difference XMLUnit found.
            throw AssertionError(diff.fullDescription())
        }
    }
}
