package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.tinylog.ThreadContext
import org.tinylog.kotlin.Logger

const val LOGGING_SCOPE_THREAD_CONTEXT_KEY: String = "scope-name"

private val logThreadError = Thread.UncaughtExceptionHandler { thread, e ->
    Logger.error(e, "Error in background thread ${thread.name}")
}

/**Convenience method to create a thread factory with useful defaults
 * */
fun threadFactory(
    name: String, isDaemon: Boolean = true, priority: Int = Thread.NORM_PRIORITY,
    onError: Thread.UncaughtExceptionHandler = logThreadError
): ThreadFactory {
    return object : ThreadFactory {
        private val count = AtomicInteger()

        override fun newThread(r: Runnable): Thread {
            // Threads are created unstarted so the error handler is attached before any code runs;
            // numbering starts at 1 per factory, giving names like "name 1".
            val t = thread(false, isDaemon, null, "$name ${count.incrementAndGet()}", priority) { r.run() }
            t.uncaughtExceptionHandler = onError
            return t
        }
    }
}


/**Convenience method to run [body] on a [Thread] with a different [Thread.getName], restoring the previous name
 * afterwards.
 * */
inline fun <T> Thread.renameForScope(name: String, crossinline body: () -> T): T {
    val prevName = this.name
    this.name = name
    return try {
        body()
    } finally {
        // Restored even if body throws, so a pooled thread does not keep the temporary name.
        this.name = prevName
    }
}

/**Runs [block] with [scopeName] stored under [LOGGING_SCOPE_THREAD_CONTEXT_KEY] in the logging thread context,
 * restoring the previous value (or removing the key) afterwards.
 * */
fun <T> runWithLoggingScope(scopeName: String?, block: Callable<T>): T {
    val prev = ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
    // ThreadContext is per thread, so the scope is visible only to logging on this thread, not to
    // threads started from the block.
    ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, scopeName)
    return try {
        block.call()
    } finally {
        // A null previous value means the key was absent, so it is removed rather than stored as
        // null; nested scopes thus unwind to the outer name.
        if (prev != null) ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, prev)
        else ThreadContext.remove(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
    }
}

fun runWithLoggingScope(scopeName: String?, block: Runnable) =
    runWithLoggingScope(scopeName, Callable { block.run() })

fun getCurrentLoggingScopeName(): String? = ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
