/*
 * Provides an unchecked exception for user-fixable errors, with static helpers that throw it on a
 * failed condition, a null value, or a chosen exception type escaping a block.
 */
package hydraulic.utils.error

import org.jetbrains.annotations.Contract
import kotlin.reflect.KClass

open class UserError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    /**
     * Falls back from localized message to message to class name, so the message getter's !! never
     * fails.
     */
    constructor(cause: Throwable) : this(cause.run { localizedMessage ?: message ?: javaClass.name }, cause)

    override val message: String get() = super.message!!

    companion object {
        
        private const val serialVersionUID: Long = 3225196550210736040L
        
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        // Returns the value, or throws a UserError with the given message if it is null
        @JvmStatic
        @Contract("value -> !null")
        fun <T> verifyNotNull(value: T?, message: String): T {
            if (value == null) throw UserError(message)
            else return value
        }

        // Runs the block, turning exceptions of the given class into a UserError
        inline fun <T : Any> rethrow(exceptionClass: KClass<out Throwable>, message: String? = null, block: () -> T): T {
            try {
                return block()
            } catch (t: Throwable) {
                when {
                    // UserErrors pass through unwrapped, even when exceptionClass matches them.
                    t is UserError -> throw t
                    // isInstance matches subclasses too: with IOException::class, a
                    // FileNotFoundException becomes a UserError; other throwables propagate
                    // unchanged.
                    exceptionClass.java.isInstance(t) -> if (message != null) throw UserError(message, t) else throw UserError(t)
                    else -> throw t
                }
            }
        }
        
    }
}
