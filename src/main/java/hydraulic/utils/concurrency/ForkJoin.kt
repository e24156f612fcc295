package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.math.min

private val walker: StackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

/**A [ForkJoinPool.ManagedBlocker] that is never releasable without blocking: [block] runs [body] once.
 * */
class AlwaysBlocked(private val body: () -> Unit) : ForkJoinPool.ManagedBlocker {
    override fun block(): Boolean {
        body()
        return true
    }

    override fun isReleasable(): Boolean = false
}

/**[ForkJoinPool.ForkJoinWorkerThreadFactory] naming its worker threads "[name] 1", "[name] 2" and so on, like
 * [threadFactory].
 * */
class NamedFJPFactory(private val name: String) : ForkJoinPool.ForkJoinWorkerThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(pool: ForkJoinPool): ForkJoinWorkerThread =
        object : ForkJoinWorkerThread(pool) {}.also { it.name = "$name ${count.incrementAndGet()}" }
}

/**Way of marking a potentially blocking operation, wrapped in an [AlwaysBlocked] [ForkJoinPool.ManagedBlocker] so
 * that the Java ForkJoinPool is aware that this operation may block and can take appropriate measures to allow for
 * other thread awakening or the like.
 * */
fun <T> signalBlocking(function: Callable<T>): T {
    val retVal = AtomicReference<T>()
    // managedBlock runs the callable on this thread and returns only after it finishes, so the
    // reference is set before get; an exception from the callable propagates out of managedBlock.
    ForkJoinPool.managedBlock(AlwaysBlocked { retVal.set(function.call()) })
    return retVal.get()
}

/**Convenience creation of a [ForkJoinPool] using our [NamedFJPFactory]. [maxParallelism] is actually a minimum of the
 * result of availableProcessors. [ForkJoinPool] may spawn more workers, up to [maxParallelism], in response to
 * [ForkJoinPool.ManagedBlocker]s.
 * */
fun <T> scopedForkJoinPool(
    maxParallelism: Int,
    name: String,
    function: Function<ForkJoinPool, T>
): T {
    // Core size is the smaller of the CPU count and maxParallelism; maxParallelism also caps total
    // threads, so blocked workers can be compensated only up to that limit. Idle extra workers are
    // kept alive for one second.
    val pool = ForkJoinPool(
        min(Runtime.getRuntime().availableProcessors(), maxParallelism),
        NamedFJPFactory(name),
        Thread.getDefaultUncaughtExceptionHandler(), true,
        0, maxParallelism, 1, {true}, 1, TimeUnit.SECONDS
    )
    return try {
        pool.submit(Callable { function.apply(pool) }).get()
    } finally {
        pool.shutdown()
        // Waits without limit for queued tasks, so this returns only once every task submitted to
        // the pool has finished.
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
    }
}
