package app.coroutines

import app.coroutines.internal.AbstractCoroutine
import app.coroutines.internal.NO_THREAD_ELEMENTS
import app.coroutines.internal.restoreThreadContext
import app.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Coroutine that resumes [uCont] in place, restoring the thread context saved for it.
 */
public class UndispatchedCoroutine<in T>(
    context: CoroutineContext,
    uCont: Continuation<T>
) : AbstractCoroutine<T>(
    if (context[UnconfinedElement] == null) context + UnconfinedElement else context,
    uCont
) {

    @Volatile
    private var threadLocalIsSet = false

    @JvmField
    val contextStorage: ThreadLocal<Pair<CoroutineContext, Any?>> = ThreadLocal()

    init {
        // Without a dispatcher in the continuation's context, save the thread context of the caller.
        if (uCont.context[ContinuationInterceptor] !is CoroutineDispatcher) {
            val oldValue = updateThreadContext(context, null)
            restoreThreadContext(context, oldValue)
            saveThreadContext(context, oldValue)
        }
    }

    // Stores the context and its old thread value for afterResume to restore.
    fun saveThreadContext(context: CoroutineContext, oldValue: Any?) {
        threadLocalIsSet = true
        contextStorage.set(context to oldValue)
    }

    override fun afterResume(state: Any?) {
        // was the thread context saved by saveThreadContext()?
        if (threadLocalIsSet) {
            // then restore thread local once again
            val saved = contextStorage.get()
            if (saved != null) {
                restoreThreadContext(saved.first, saved.second)
            }
            contextStorage.remove()
        }
        // resume undispatched
        val result = recoverResult(state, uCont)

        val ctx = uCont.context
        var undispatchedCompletion: UndispatchedCoroutine<*>? = null
        val prevValue = updateThreadContext(ctx, null)
        if (prevValue !== NO_THREAD_ELEMENTS) {
            undispatchedCompletion = updateUndispatchedCompletion(uCont, ctx, prevValue)
        }

        try {
            uCont.resumeWith(result)
        } finally {
            if (undispatchedCompletion == null || undispatchedCompletion.checkThreadLocalState())
                restoreThreadContext(ctx, prevValue)
        }
    }

    // Removes the stored state; returns `false` only if it had been saved and was already cleared.
    fun checkThreadLocalState(): Boolean {
        val isCleared = threadLocalIsSet && contextStorage.get() == null
        contextStorage.remove()
        return !isCleared
    }
}
