/*
 * Starts or resumes coroutines through their context's interceptor in a cancellable way. An
 * exception thrown while creating or starting one is passed to the completion continuation as a
 * failure rather than thrown to the caller.
 */
@file:JvmName("CancellableStarter")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

fun <T> startCancellable(
    block: suspend () -> T,
    completion: Continuation<T>
) {
    try {
        block.createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}

fun <R, T> startCancellableWithReceiver(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((Throwable) -> Unit)? = null
) {
    try {
        // onCancellation is passed on with the resume, so the caller can react if the coroutine is
        // cancelled before it runs.
        block.createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}

/**
 * Resumes the already created [block] through its interceptor in a cancellable way.
 * A failure while doing so is reported to [completion].
 */
fun resumeCancellably(block: Continuation<Unit>, completion: Continuation<*>) {
    try {
        block.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}
