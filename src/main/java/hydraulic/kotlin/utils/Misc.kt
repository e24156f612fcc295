/*
 * Groups small helpers: unwrapping exceptions and finding a root cause, timing a block with start
 * and finish log lines, copying and locating classpath resources, collecting fields across a class
 * hierarchy, listing directories, and reading a whole file into a ByteBuffer. The KClass overloads
 * delegate to the Class versions, and singleEntry builds on singleEntryOrNull. The timing helpers
 * log their finish line in finally, so it appears even when the block throws.
 */
package hydraulic.kotlin.utils

import hydraulic.kotlin.utils.text.bulletedList
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Duration
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import kotlin.io.path.toPath
import kotlin.reflect.KClass
import kotlin.reflect.full.isSuperclassOf
import org.tinylog.Logger

/** eg. when using reflection, the real exception is wrapped in [java.lang.reflect.InvocationTargetException] */
inline fun <T> unwrapException(type: KClass<out Throwable> = Throwable::class, block: () -> T): T {
    return try {
        block()
    } catch (e: Throwable) {
        // When the caught exception is the given type or a subtype, its cause is thrown instead,
        // or the exception itself if it has no cause; with the default Throwable every exception
        // is unwrapped one level.
        if (type.isSuperclassOf(e::class)) {
            throw e.cause ?: e
        } else {
            throw e
        }
    }
}

val Throwable.rootCause: Throwable
    get() {
        var e = this
        // Follows the cause chain to its last link; an exception without a cause is its own root.
        while (e.cause != null) {
            e = e.cause!!
        }
        return e
    }

inline fun <T> traceElapsed(
    message: String,
    block: () -> T
): T {
    Logger.trace { "$message [starting]" }
    // Elapsed nanoseconds are truncated to whole milliseconds, so a 1.9 ms block reports 1 msec.
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        Logger.trace { "$message [finished, took ${Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()} msec]" }
    }
}

inline fun <T> debugElapsed(
    message: String,
    block: () -> T
): T {
    Logger.debug { "$message [starting]" }
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        Logger.debug { "$message [finished, took ${Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()} msec]" }
    }
}

/**
 * Same pattern as traceElapsed, but the caller chooses the sink, which receives fully built
 * strings.
 */
inline fun <T> logElapsed(
    message: String,
    log: (String) -> Unit,
    block: () -> T
): T {
    log("$message [starting]")
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        log("$message [finished, took ${Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()} msec]")
    }
}

/** copies a resource from the classpath, and stores it at [target] (or inside it, if [target] is a directory) */
fun Class<*>.copyResourceTo(resourceName: String, target: Path): Path {
    getResourceAsStream(resourceName)?.use { stream ->
        val path = if (target.exists()) {
            if (target.isDirectory()) {
                target.resolve(Paths.get(resourceName).fileName)
            } else {
                throw IllegalArgumentException("Target path $target doesn't exist and is not a directory.")
            }
        } else {
            target
        }

        path.outputStream().buffered().use {
            stream.transferTo(it)
        }

        return path
    } ?: throw IllegalArgumentException("Cannot open $resourceName")
}

fun KClass<*>.copyResourceTo(resourceName: String, target: Path) =
    java.copyResourceTo(resourceName, target)

/** path for [resourceName] */
fun Class<*>.pathToResource(resourceName: String) =
        getResource(resourceName)!!.toURI().toPath()

fun KClass<*>.pathToResource(resourceName: String) =
    java.pathToResource(resourceName)

val Class<*>.allFields: List<Field>
    get() = buildList<Array<Field>> {
        // Collects declared fields of each class up to but excluding Object; reversing puts
        // superclass fields before subclass fields.
        var cursor: Class<*> = this@allFields
        while (cursor != Any::class.java) {
            add(cursor.declaredFields)
            cursor = cursor.superclass
        }
    }.reversed().flatMap { it.toList() }


/** returns null if [this] has no entry or more than one entry (hidden entries are ignored) */
val Path.singleEntryOrNull: Path?
    get() {
        require(isDirectory()) { "Not a directory: $this" }
        // Dot-prefixed names are dropped before counting, so one file plus a hidden file still
        // yields that file.
        return listDirectoryEntries().filter { !it.fileName.toString().startsWith('.') }.singleOrNull()
    }

/**
 * The failure message lists every entry, hidden ones included.
 */
val Path.singleEntry: Path
    get() = checkNotNull(singleEntryOrNull) {
        "Expected a single directory entry but found:\n" +
            listDirectoryEntries().bulletedList(transform = { it.fileName.toString() })
    }


/** returns list of files in [this] directory, recursively. The files are sorted (using [sorted]). */
fun Path.subTree(relative: Boolean = false) = Files.walk(this).use {
    // drop(1) removes the root, which walk emits first; directories are kept too, and sorting uses
    // full paths before optional relativizing.
    it.toList().drop(1).sorted().map { if (relative) it.relativeTo(this) else it }
}

fun FileChannel.readToByteBuffer(): ByteBuffer =
    ByteBuffer.allocate(size().toInt()).let {
        // Reads from position 0 whatever the channel's position; flip sets the limit to the bytes
        // read and rewinds for consuming.
        read(it, 0)
        it.flip()
    }

fun Path.readToByteBuffer(): ByteBuffer =
    FileChannel.open(this, StandardOpenOption.READ).use { it.readToByteBuffer() }
