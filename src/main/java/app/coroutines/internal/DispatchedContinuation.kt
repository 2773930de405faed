package app.coroutines.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.Continuation

/**
 * A [continuation] together with the [dispatcher] that resumes it.
 */
public class DispatchedContinuation<in T>(
    @JvmField public val dispatcher: CoroutineDispatcher,
    @JvmField public val continuation: Continuation<T>
) : Continuation<T> by continuation {
    // The number of thread context elements in the context, handed to updateThreadContext.
    @JvmField
    public val countOrElement: Any = threadContextElements(continuation.context)
}
