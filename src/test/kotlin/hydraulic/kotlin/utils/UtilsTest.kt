/*
 * Tests the general helpers in hydraulic.kotlin.utils: exception and path assertions, the Locker,
 * exception unwrapping, timed logging, resource copying, reflection, directory listing and type
 * capture. Tests that touch the file system work only under dir, so they share no files.
 * timedLogging also reads target/tinylog-test.log, so it only passes when logging is set up to
 * write trace and debug lines to that file.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.nio.ByteBuffer
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class UtilsTest {
    /**
     * JUnit injects a new empty temporary directory before each test method.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun assertThrowsWithMessage() {
        // The expected message only needs to be contained in the actual one, since "bad" matches
        // "a bad thing", and the caught exception is returned.
        assertEquals("a bad thing", assertThrowsWithMessage<IllegalStateException>("bad") { error("a bad thing") }.message)
        // A message found on a cause in the chain also counts as a match.
        assertThrowsWithMessage<RuntimeException>("inner") { throw RuntimeException("outer", Exception("inner")) }
        // A wrong exception type, a message that does not match, and a block that does not throw
        // all fail with AssertionError.
        assertThrows<AssertionError> { assertThrowsWithMessage<IllegalStateException>("x") { throw IllegalArgumentException("x") } }
        assertThrows<AssertionError> { assertThrowsWithMessage<IllegalStateException>("x") { error("y") } }
        assertThrows<AssertionError> { assertThrowsWithMessage<IllegalStateException>("x") { } }
    }

    @Test
    fun pathAssertions() {
        val file = dir.resolve("f.txt").apply { writeText("x") }
        // The assertion helpers return their receiver, so calls can be chained as on the next
        // line.
        assertSame(file, file.assertIsFile())
        assertSame(dir, dir.assertIsDirectory().assertExists("needed"))
        // The reason is appended after "required because" with its first letter lower-cased.
        assertThrowsWithMessage<ExtendedNoSuchFileException>("missing, required because it is needed") {
            dir.resolve("missing").assertExists("It is needed")
        }
        // A missing path raises ExtendedNoSuchFileException, while a path that exists but has the
        // wrong kind raises IllegalArgumentException.
        assertThrows<ExtendedNoSuchFileException> { dir.resolve("missing").assertIsFile() }
        assertThrows<IllegalArgumentException> { dir.assertIsFile() }
        assertThrows<IllegalArgumentException> { file.assertIsDirectory() }
    }

    @Test
    fun locker() {
        // locked hands the guarded object to the block and returns the block's result, and nesting
        // is allowed by default.
        val locker = Locker(StringBuilder())
        val result = locker.locked {
            assertTrue(locker.isLocked)
            locker.locked { inner -> inner.append("nested") }.toString()
        }
        assertEquals("nested", result)
        assertFalse(locker.isLocked)
        // With reentrancy = false, a nested lock by the same caller throws IllegalStateException.
        assertThrows<IllegalStateException> { locker.locked { locker.locked(reentrancy = false) { } } }
    }

    @Test
    fun unwrapException() {
        val cause = IOException("io")
        // The cause of the listed wrapper type is rethrown, while any other exception passes
        // through unchanged even when it has a cause.
        assertSame(cause, assertThrows<IOException> {
            unwrapException(InvocationTargetException::class) { throw InvocationTargetException(cause) }
        })
        val other = IllegalStateException("other", cause)
        assertSame(other, assertThrows<IllegalStateException> {
            unwrapException(InvocationTargetException::class) { throw other }
        })
        // rootCause follows the cause chain to its deepest element, here two levels down.
        assertSame(cause, RuntimeException(Exception(cause)).rootCause)
    }

    @Test
    fun timedLogging() {
        val lines = mutableListOf<String>()
        // logElapsed sends a start line and a finish line to the given sink and returns the
        // block's value.
        assertEquals(42, logElapsed("work", lines::add) { 42 })
        assertEquals("work [starting]", lines[0])
        assertTrue(lines[1].matches(Regex("""work \[finished, took \d+ msec]""")))

        assertEquals(1, traceElapsed("traced") { 1 })
        assertEquals(2, debugElapsed("debugged") { 2 })
        val log = Path.of("target/tinylog-test.log").readText()
        // \R matches any line break, so the start and finish lines must be consecutive in the log.
        assertTrue(Regex("""TRACE traced \[starting]\RTRACE traced \[finished, took \d+ msec]""") in log, log)
        assertTrue(Regex("""DEBUG debugged \[starting]\RDEBUG debugged \[finished, took \d+ msec]""") in log, log)
    }

    @Test
    fun resources() {
        // Given a file target, copyResourceTo returns that path; given a directory, it keeps the
        // resource's own name.
        assertEquals("resource\n", javaClass.copyResourceTo("resource.txt", dir.resolve("copy.txt")).readText())
        assertEquals(dir.resolve("resource.txt"), UtilsTest::class.copyResourceTo("resource.txt", dir))
        assertEquals("resource\n", UtilsTest::class.pathToResource("resource.txt").readText())
        assertThrows<IllegalArgumentException> { javaClass.copyResourceTo("missing.txt", dir) }
    }

    /**
     * allFields is expected to list superclass fields before subclass fields.
     */
    open class Base(val first: Int = 1)
    class Derived(val second: Int = 2) : Base()

    @Test
    fun allFields() = assertEquals(listOf("first", "second"), Derived::class.java.allFields.map { it.name })

    @Test
    fun directoryHelpers() {
        // The hidden file does not count as an entry for singleEntry, yet subTree still lists it.
        dir.resolve(".hidden").createFile()
        assertNull(dir.singleEntryOrNull)
        val sub = dir.resolve("sub").createDirectory()
        assertEquals(sub, dir.singleEntry)
        sub.resolve("b").createFile()
        sub.resolve("a").createFile()
        // Relative subTree output is sorted, and each directory comes before its contents.
        assertEquals(listOf(".hidden", "sub", "sub/a", "sub/b").map(Path::of), dir.subTree(relative = true))
        assertEquals(sub.resolve("a"), sub.subTree().first())
        assertNull(sub.singleEntryOrNull)
        // With two entries, singleEntry throws, and its message lists the entries as bullets.
        assertThrowsWithMessage<IllegalStateException>("• b") { sub.singleEntry }
    }

    @Test
    fun readToByteBuffer() {
        val file = dir.resolve("data").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // ByteBuffer equality compares remaining contents, so the whole file must be read.
        assertEquals(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), file.readToByteBuffer())
    }

    @Test
    fun typeHolder() {
        // The anonymous subclass keeps the type argument in its generic supertype, which
        // reflection reports with the wildcard shown.
        val type = object : TypeHolder<List<String>, ParameterizedType>() {}.type
        assertEquals("java.util.List<? extends java.lang.String>", type.typeName)
    }
}
