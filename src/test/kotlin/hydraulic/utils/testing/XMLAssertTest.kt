/*
 * Tests assertXMLEqual: whitespace around text is ignored, mismatches report text or child counts,
 * and the options block can ignore comments.
 */
package hydraulic.utils.testing

import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Test

class XMLAssertTest {
    @Test
    fun assertXMLEqual() {
        assertXMLEqual("<a><b>x</b></a>", "<a>\n  <b> x </b>\n</a>")
        assertThrowsWithMessage<AssertionError>("Expected text value 'x' but was 'y'") { assertXMLEqual("<a>x</a>", "<a>y</a>") }
        // A comment counts as a child node unless ignoreComments is set, as on the next line.
        assertThrowsWithMessage<AssertionError>("child nodelist length") { assertXMLEqual("<a/>", "<a><!-- c --></a>") }
        assertXMLEqual("<a/>", "<a><!-- c --></a>") { it.ignoreComments() }
    }
}
