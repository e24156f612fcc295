/*
 * Tests ExtendedNoSuchFileException, which builds a detailed message for a missing path, and
 * UserError, whose helpers check conditions and turn chosen exception types into user-facing
 * errors.
 */
package hydraulic.utils.error

import hydraulic.kotlin.utils.assertThrowsWithMessage
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ErrorTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun extendedNoSuchFileException() {
        dir.resolve("config.yml").createFile()
        dir.resolve("other").createFile()
        val missing = dir.resolve("config.yaml")
        // The message is the path, then the reason with its first letter lower-cased, then a
        // bulleted listing of the parent directory.
        val e = assertThrows<ExtendedNoSuchFileException> { ExtendedNoSuchFileException.assert_(missing, "Settings live there") }
        assertEquals("$missing, required because settings live there\nContents of containing directory:\n• config.yml\n• other\n", e.message)
        // config.yml is picked as the closest sibling name to the missing config.yaml.
        assertEquals("config.yml", e.getMostSimilarFileName())
        // When the parent is not among the allowed directories, the listing is dropped, and
        // reading message again reflects the change.
        e.parentsInWhichContentsLoggingIsOK = setOf(dir.resolve("elsewhere"))
        assertEquals("$missing, required because settings live there", e.message)

        // When the parent of a/b does not exist either, the listing falls back to the nearest
        // existing ancestor, here dir.
        assertTrue("Contents of ../..:" in ExtendedNoSuchFileException(dir.resolve("a/b"), null).message)
        // An existing path is returned unchanged.
        assertSame(dir, ExtendedNoSuchFileException.assert_(dir, null))
    }

    @Test
    fun userError() {
        UserError.verify(true, "fine")
        assertThrowsWithMessage<UserError>("broken") { UserError.verify(false, "broken") }
        assertEquals("x", UserError.verifyNotNull("x", "missing"))
        assertThrowsWithMessage<UserError>("missing") { UserError.verifyNotNull(null, "missing") }

        val cause = IOException("disk full")
        // An exception of a listed type is wrapped in a UserError that keeps its message as the
        // default and keeps it as the cause.
        val wrapped = assertThrows<UserError> { UserError.rethrow(IOException::class) { throw cause } }
        assertEquals("disk full", wrapped.message)
        assertSame(cause, wrapped.cause)
        assertEquals("Could not save", assertThrows<UserError> { UserError.rethrow(IOException::class, "Could not save") { throw cause } }.message)
        val own = UserError("own")
        // A UserError thrown in the block passes through as is, and unlisted types are not
        // wrapped.
        assertSame(own, assertThrows<UserError> { UserError.rethrow(IOException::class) { throw own } })
        assertThrows<IllegalStateException> { UserError.rethrow(IOException::class) { error("other") } }
    }
}
