package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException

import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

inline fun <reified E : Throwable> assertThrowsWithMessage(substring: String, body: () -> Unit): E {
    try {
        body()
        throw AssertionError("No exception was thrown when a ${E::class.simpleName} should have been.")
    } catch (e: Throwable) {
        // Any other type fails the assertion and keeps the original exception as its cause.
        val ex = e as? E ?: throw AssertionError(
            "Expected an exception of type ${E::class.simpleName} but got ${e::class.qualifiedName}",
            e
        )

        // The cause's message is checked in place of the exception's own whenever a cause exists,
        // so a wrapper's text is never matched.
        val exMsg = ex.cause?.message ?: ex.message
            ?: throw AssertionError("An exception was thrown without any message", ex)

        if (!exMsg.contains(substring)) {
            throw AssertionError(
                "Exception ${ex::class.simpleName} didn't have expected message substring '$substring': $exMsg",
                e
            )
        }

        return ex
    }
}

/**
 * Will throw [ExtendedNoSuchFileException] if this path does not exist.
 */
fun Path.assertExists(requiredBecause: String? = null): Path {
    return ExtendedNoSuchFileException.assert_(this, requiredBecause)
}

/**
 * Will throw [ExtendedNoSuchFileException] if this path does not exist.
 *
 * Will throw [IllegalArgumentException] if this path exists but is not a readable file.
 */
fun Path.assertIsFile(): Path {
    // Existence is checked first, so a missing path raises ExtendedNoSuchFileException rather than
    // IllegalArgumentException.
    val checked = assertExists()
    require(isReadable() && isRegularFile())
    return checked
}

/**
 * Will throw [ExtendedNoSuchFileException] if this path does not exist.
 *
 * Will throw [IllegalArgumentException] if this path exists but is not a readable directory.
 */
fun Path.assertIsDirectory(): Path {
    val checked = assertExists()
    require(isReadable() && isDirectory())
    return checked
}
