/*
 * Chooses how a `DispatchedTask` is resumed. `dispatchResume` hands it to its continuation's
 * dispatcher when the modes agree. When the dispatcher declines, it runs the task through the
 * thread's unconfined loop; otherwise it calls `resume` directly. `resume` turns the task's state
 * into a `Result`. In undispatched mode it also sets the continuation's thread context elements
 * around `resumeWith` and restores them afterwards.
 */
package app.coroutines

import app.coroutines.internal.DispatchedContinuation
import app.coroutines.internal.NO_THREAD_ELEMENTS
import app.coroutines.internal.restoreThreadContext
import app.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation

public fun <T> dispatchResume(task: DispatchedTask<T>, mode: Int) {
    if (assertionsEnabled() && mode == -1) throw AssertionError() // should have been set before dispatching
    val delegate = task.delegate
    val undispatched = mode == 4 // 4 is the undispatched resume mode
    // The dispatcher is used only when both modes agree on cancellability. Modes 1 and 2 agree, so
    // they dispatch; mode 0 against resumeMode 1 goes to `resume`.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == task.resumeMode.isCancellableMode) {
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, task)
        } else {
            resumeUnconfined(task)
        }
    } else {
        resume(task, delegate, undispatched)
    }
}

public fun <T> resume(task: DispatchedTask<T>, continuation: Continuation<T>, undispatched: Boolean) {
    // The state is taken once and read both as an exception and as a value.
    val state = task.takeState()
    val exception = task.getExceptionalResult(state)
    val result = if (exception != null) Result.failure(exception)
    else Result.success(task.getSuccessfulResult<T>(state))
    if (undispatched) {
        // Undispatched resumption reads the inner continuation and element count from a
        // `DispatchedContinuation`.
        val dispatched = continuation as DispatchedContinuation<T>
        val dcont = dispatched.continuation
        val countOrElement = dispatched.countOrElement
        val context = dcont.context
        // A count of 0 returns `NO_THREAD_ELEMENTS` without walking the context.
        val oldValue = updateThreadContext(context, countOrElement)
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) updateUndispatchedCompletion(dcont, context, oldValue) else null
        try {
            dispatched.continuation.resumeWith(result)
        } finally {
            // When a found `UndispatchedCoroutine` reports false here, restoring is left to it,
            // since it kept `oldValue`.
            if (undispatchedCompletion == null || undispatchedCompletion.checkThreadLocalState()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        continuation.resumeWith(result)
    }
}

public fun <T> resumeUnconfined(task: DispatchedTask<T>) {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive()) {
        // When unconfined loop is active it is going to resume this task
        eventLoop.dispatchUnconfined(task)
    } else {
        // Otherwise, start unconfined loop to resume this task
        eventLoop.incrementUseCount(unconfined = true)
        try {
            resume(task, task.delegate, undispatched = true)
            // Runs queued tasks in order until the queue is empty.
            while (eventLoop.processUnconfinedEvent()) { /* just run it */ }
        } catch (e: Throwable) {
            // Handle exceptions that might happen during unconfined loop execution
            task.handleFatalException(e, null)
        }
        finally {
            // In `finally`, so the count drops even when a task throws; otherwise later resumes on
            // this thread would stay queued.
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}

// Modes 1 and 2 are cancellable, mode 2 is also reusable
public val Int.isCancellableMode: Boolean
    get() = this == 1 || this == 2

/**
 * Only mode 2 is reusable; mode 1 is cancellable but not reusable.
 */
public val Int.isReusableMode: Boolean
    get() = this == 2
