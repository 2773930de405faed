package app.coroutines

import app.coroutines.internal.ContextElement
import app.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * The state of a coroutine that completed with [cause].
 */
public class CompletedExceptionally(@JvmField public val cause: Throwable) {
    override fun toString(): String = "CompletedExceptionally[$cause]"
}

/**
 * A fault in this library's own machinery, not in the code it runs.
 */
public class CoroutinesInternalError(message: String, cause: Throwable) : Error(message, cause)

internal fun assertionsEnabled(): Boolean = CompletedExceptionally::class.java.desiredAssertionStatus()

// Debug mode is on with -Dapp.coroutines.debug=on; it keeps stack traces and recovers them.
internal fun debugEnabled(): Boolean = System.getProperty("app.coroutines.debug") == "on"

internal fun recoverStackTraces(): Boolean = debugEnabled()

/**
 * Reports [exception] to the context's ThrowableHandler, else its CoroutineExceptionHandler, else
 * the current thread's uncaught-exception handler.
 */
public fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
    (context[ContextElement] as? ThrowableHandler)?.let {
        it.handleException(exception)
        return
    }
    context[CoroutineExceptionHandler]?.let {
        it.handleException(context, exception)
        return
    }
    val thread = Thread.currentThread()
    thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
}

/**
 * The result that [state] stands for: a failure for CompletedExceptionally, else a success.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> recoverResult(state: Any?, uCont: Continuation<T>): Result<T> =
    if (state is CompletedExceptionally) {
        Result.failure(
            if (recoverStackTraces() && uCont is CoroutineStackFrame) recoverFromStackFrame(state.cause, uCont)
            else state.cause
        )
    } else {
        Result.success(state as T)
    }

/**
 * When [context] was started undispatched, finds the UndispatchedCoroutine among the callers of
 * [continuation] and has it keep [oldValue], so that it restores the thread context when it
 * resumes. Returns that coroutine, or null.
 */
public fun updateUndispatchedCompletion(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedCoroutine<*>? {
    if (context[UnconfinedElement] == null) return null
    var frame: Any? = continuation
    while (frame != null) {
        if (frame is UndispatchedCoroutine<*>) {
            frame.saveThreadContext(context, oldValue)
            return frame
        }
        frame = (frame as? CoroutineStackFrame)?.callerFrame
    }
    return null
}
