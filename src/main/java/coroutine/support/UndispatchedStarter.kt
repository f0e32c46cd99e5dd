@file:JvmName("UndispatchedStarter")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Unlike the cancellable starters, the block runs in the caller's thread until its first
 * suspension, without dispatch.
 */
fun <T> startUndispatchedInContext(block: suspend () -> T, completion: Continuation<T>) {
    // Runs the block at once in the current thread, with the thread context of the completion installed
    val actualCompletion = probeCoroutineCreated(completion)
    val r = try {
        val currentContext = completion.context
        val oldValue = updateThreadContext(currentContext, null)
        // The previous thread context is restored in finally, so it is undone even when the block
        // throws.
        try {
            (block as (Continuation<T>) -> Any?).invoke(actualCompletion)
        } finally {
            restoreThreadContext(currentContext, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension completes the coroutine with that failure. The
        // return stops completion from being resumed a second time.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume completion itself later.
    if (r === COROUTINE_SUSPENDED) return
    actualCompletion.resumeWith(Result.success(r as T))
}

fun <R, T> startUndispatchedWithReceiverInContext(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    // Runs the block at once in the current thread, with the thread context of the completion installed
    val actualCompletion = probeCoroutineCreated(completion)
    val r = try {
        val currentContext = completion.context
        val oldValue = updateThreadContext(currentContext, null)
        try {
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(currentContext, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (r === COROUTINE_SUSPENDED) return
    actualCompletion.resumeWith(Result.success(r as T))
}

fun <T> startUndispatched(block: suspend () -> T, completion: Continuation<T>) {
    // Runs the block at once in the current thread
    val actualCompletion = probeCoroutineCreated(completion)
    // The suspend lambda is called as a plain function with the continuation as its last argument.
    // It returns either its value or COROUTINE_SUSPENDED.
    val r = try {
        (block as (Continuation<T>) -> Any?).invoke(actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (r === COROUTINE_SUSPENDED) return
    actualCompletion.resumeWith(Result.success(r as T))
}

fun <R, T> startUndispatchedWithReceiver(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    // Runs the block at once in the current thread
    val actualCompletion = probeCoroutineCreated(completion)
    val r = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (r === COROUTINE_SUSPENDED) return
    actualCompletion.resumeWith(Result.success(r as T))
}

/**
 * Runs [block] with the given [receiver] at once, using [coroutine] as its continuation,
 * and returns its unboxed result, or [COROUTINE_SUSPENDED] if it has not completed yet.
 */
fun <T, R> startUndispatchedOrReturn(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // Exceptions become CompletedExceptionally so makeCompletingOnce records them as the
    // coroutine's final state.
    val result: Any? = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // Children are still running, so the coroutine completes later and resumes the caller then.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // The final state can differ from result, for example a failure from cancellation or from a
    // child.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

/**
 * Like [startUndispatchedOrReturn], but a [TimeoutCancellationException] raised for [coroutine] itself
 * is not rethrown; the block's own result is returned instead.
 */
fun <T, R> startUndispatchedOrReturnIgnoreTimeout(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result: Any? = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised for this coroutine is ignored. A timeout from any other coroutine
        // is rethrown.
        if (cause is TimeoutCancellationException && cause.coroutine === coroutine) {
            // The block's own outcome wins: its exception is thrown, otherwise its value is
            // returned without unboxing.
            if (result is CompletedExceptionally) throw result.cause
            return result
        }
        throw cause
    }
    return state.unboxState()
}
