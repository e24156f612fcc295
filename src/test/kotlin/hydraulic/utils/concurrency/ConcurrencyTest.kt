/*
 * Tests the concurrency helpers: a scoped fork-join pool with named workers, a thread factory that
 * numbers its threads and routes their errors, temporary thread renaming, and nested logging
 * scopes.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConcurrencyTest {
    @Test
    fun scopedForkJoinPool() {
        // Both the task submitted to the pool and the signalBlocking call in the scope block are
        // expected to run on threads named "worker N".
        val (poolName, blockingName) = scopedForkJoinPool(2, "worker") { pool ->
            pool.submit(Callable { Thread.currentThread().name }).get() to signalBlocking { Thread.currentThread().name }
        }
        assertTrue(poolName.matches(Regex("worker \\d+")), poolName)
        assertTrue(blockingName.matches(Regex("worker \\d+")), blockingName)
    }

    @Test
    fun threadFactory() {
        val errors = mutableListOf<Throwable>()
        // Threads are numbered from 1 and returned unstarted as daemons, and an uncaught exception
        // goes to onError rather than being lost.
        val factory = threadFactory("bg", onError = { _, e -> errors.add(e) })
        val first = factory.newThread { error("boom") }
        val second = factory.newThread { }
        assertEquals(listOf("bg 1", "bg 2"), listOf(first.name, second.name))
        assertEquals(Thread.State.NEW, first.state)
        assertTrue(first.isDaemon)
        first.start()
        first.join()
        assertEquals("boom", errors.single().message)

        val thread = Thread.currentThread()
        val before = thread.name
        // renameForScope returns the block's value and restores the previous name afterwards.
        assertEquals("scoped", thread.renameForScope("scoped") { thread.name })
        assertSame(before, thread.name)
    }

    @Test
    fun loggingScope() {
        // An inner scope hides the outer one only while it runs, and no scope is current outside
        // both.
        val seen = runWithLoggingScope("outer", Callable {
            runWithLoggingScope("inner", Callable { getCurrentLoggingScopeName() }) to getCurrentLoggingScopeName()
        })
        assertEquals("inner" to "outer", seen)
        assertNull(getCurrentLoggingScopeName())
    }
}
