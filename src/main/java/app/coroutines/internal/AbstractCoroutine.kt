package app.coroutines.internal

import app.coroutines.CompletedExceptionally
import app.coroutines.recoverResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * The completion of a coroutine body started in [context]: its result is handed to afterResume,
 * which by default resumes [uCont] with it.
 */
public abstract class AbstractCoroutine<in T>(
    context: CoroutineContext,
    @JvmField public val uCont: Continuation<T>
) : Continuation<T>, CoroutineStackFrame {
    override val context: CoroutineContext = context

    override val callerFrame: CoroutineStackFrame?
        get() = uCont as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<T>) {
        afterResume(result.fold({ it }, { CompletedExceptionally(it) }))
    }

    protected open fun afterResume(state: Any?) {
        uCont.resumeWith(recoverResult(state, uCont))
    }
}
