package hydraulic.kotlin.utils

/**
 * A class that helps keeping reentrant calls sane.
 * If you have an object that you need to `synchronized` on to access it,
 * you can wrap it in one of these to make sure that every object that
 * tries to use that object is locking for the duration of making calls to it.
 */
public class Locker<T>(content: T) {
    /**
     * Needed because the public inline function reads this internal field.
     */
    @PublishedApi
    internal val __unlocked: T = content

    inline fun <R> locked(reentrancy: Boolean = true, block: (T) -> R): R {
        // Monitors are reentrant, so a nested call needs this explicit check to be refused.
        if (!reentrancy && Thread.holdsLock(__unlocked)) {
            throw IllegalStateException("You may not call back into this object.")
        }
        return synchronized(__unlocked as Any) {
            block(__unlocked)
        }
    }

    /**
     * True only for the calling thread.
     */
    val isLocked: Boolean
        get() = Thread.holdsLock(__unlocked)
}
