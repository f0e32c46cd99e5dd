// FallbackThreadLocalRandom is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util6

import java.lang.reflect.Method
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

open class ExceptionUtils {
    
    /**
     * Appends exception to cause's suppressed list through reflection; if no matching method was
     * found, the null-checked call does nothing.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    
    /**
     * Returns the standard library's fallback Random, reachable through the file-level
     * suppression.
     */
    open fun createRandom(): Random {
        return FallbackThreadLocalRandom()
    }

    private object SuppressedMethods {
        
        val addSuppressedMethod: Method?
        
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Matches the addSuppressed overload whose one parameter is Throwable.
            addSuppressedMethod = methods.find { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }
}
