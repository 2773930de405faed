/*
 * Unit tests for DispatchedTask resumption without Android, using a dispatcher that queues blocks
 * instead of running them. StateTask supplies a fixed state to DispatchedTask through takeState,
 * which can be made to throw. The tests cover in-place versus dispatched resumption, cancellation
 * and exceptional states, and fault reporting. They also cover thread context restoring in
 * UndispatchedCoroutine and JobCancellationException equality.
 */
package app.coroutines

import app.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class DispatchedTaskTest {
    /**
     * isDispatchNeeded returns the fixed flag. When it is true, dispatchResume must go through
     * dispatch, which only records the block, so the test decides when it runs.
     */
    private class RecordingDispatcher(private val needed: Boolean) : CoroutineDispatcher() {
        val queued = mutableListOf<Runnable>()
        override fun isDispatchNeeded(context: CoroutineContext) = needed
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            queued.add(block)
        }
    }

    /**
     * Keeps every result it is resumed with. Its context is whatever the test passes in, such as a
     * cancelled Job or an exception handler.
     */
    private class Recorder<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        val results = mutableListOf<Result<T>>()
        override fun resumeWith(result: Result<T>) {
            results.add(result)
        }
    }

    /**
     * Resume mode 1 is passed to DispatchedTask. takeState runs onRun before returning the state,
     * so a throwing onRun simulates a fault inside the task's run.
     */
    private class StateTask<T>(
        private val state: Any?,
        override val delegate: Continuation<T>,
        private val onRun: () -> Unit = {}
    ) : DispatchedTask<T>(1) {
        var cancelledWith: Throwable? = null
        override fun takeState(): Any? = state.also { onRun() }
        override fun onCancellation(state: Any?, cause: Throwable?) {
            cancelledWith = cause
        }
    }

    @Test
    fun dispatchResumeRunsOnTheDispatcherOrInPlace() {
        val dispatcher = RecordingDispatcher(needed = true)
        val recorder = Recorder<Int>()
        val task = StateTask<Int>(42, DispatchedContinuation(dispatcher, recorder))
        // With dispatch needed, nothing is resumed until the queued block runs, and then the
        // recorder gets 42.
        dispatchResume(task, 1)
        assertTrue(recorder.results.isEmpty())
        dispatcher.queued.single().run()
        assertEquals(listOf(Result.success(42)), recorder.results)

        val inPlace = Recorder<Int>()
        // With no dispatch needed, the continuation is resumed during the call itself. No
        // unconfined event loop is left active on the thread afterwards.
        dispatchResume(StateTask<Int>(7, DispatchedContinuation(RecordingDispatcher(needed = false), inPlace)), 1)
        assertEquals(listOf(Result.success(7)), inPlace.results)
        assertTrue(!ThreadLocalEventLoop.eventLoop.isUnconfinedLoopActive())
    }

    @Test
    fun cancelledJobAndExceptionalStateResumeWithTheirExceptions() {
        // The Job in the recorder's context is already cancelled, so the task resumes with a
        // CancellationException instead of its state. The same exception object is passed to
        // onCancellation.
        val job = Job().apply { cancel() }
        val cancelled = Recorder<Int>(job)
        val dispatcher = RecordingDispatcher(needed = true)
        val task = StateTask<Int>(1, DispatchedContinuation(dispatcher, cancelled))
        dispatchResume(task, 1)
        dispatcher.queued.single().run()
        assertTrue(cancelled.results.single().exceptionOrNull() is CancellationException)
        assertSame(cancelled.results.single().exceptionOrNull(), task.cancelledWith)

        val failure = IllegalStateException("boom")
        val failed = Recorder<Int>()
        // A CompletedExceptionally state resumes the continuation with exactly the wrapped
        // exception.
        dispatchResume(StateTask<Int>(CompletedExceptionally(failure), DispatchedContinuation(RecordingDispatcher(false), failed)), 1)
        assertSame(failure, failed.results.single().exceptionOrNull())
    }

    @Test
    fun aFaultWhileRunningReachesTheHandlerOrTheThread() {
        val reported = mutableListOf<Throwable>()
        // The handler is the recorder's context. A fault thrown in takeState reaches it wrapped in
        // CoroutinesInternalError, with the original as its cause.
        val handler = object : ThrowableHandler() {
            override fun handleException(exception: Throwable) {
                reported.add(exception)
            }
            override fun invoke(exception: Throwable) = handleException(exception)
        }
        val fault = RuntimeException("in takeState")
        val task = StateTask<Int>(0, DispatchedContinuation(RecordingDispatcher(true), Recorder(handler))) { throw fault }
        task.run()
        assertTrue(reported.single() is CoroutinesInternalError)
        assertSame(fault, reported.single().cause)

        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val uncaught = mutableListOf<Throwable>()
        // With no handler in the context, the fault goes to the current thread's uncaught
        // exception handler. The previous handler is restored in finally so that later tests are
        // not affected.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            StateTask<Int>(0, DispatchedContinuation(RecordingDispatcher(true), Recorder())) { throw fault }.run()
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertSame(fault, uncaught.single().cause)
    }

    @Test
    fun undispatchedCoroutineResumesInPlaceAndRestoresTheThreadValue() {
        val local = ThreadLocal<String>().apply { set("caller") }
        // updateThreadContext returns the caller's value and sets "coroutine".
        // restoreThreadContext puts the saved value back.
        val element = object : ThreadContextElement<String?> {
            override val key = object : CoroutineContext.Key<ThreadContextElement<String?>> {}
            override fun updateThreadContext(context: CoroutineContext): String? = local.get().also { local.set("coroutine") }
            override fun restoreThreadContext(context: CoroutineContext, oldState: String?) = local.set(oldState)
        }
        val seen = mutableListOf<String?>()
        val uCont = object : Continuation<Int> {
            override val context: CoroutineContext = element
            override fun resumeWith(result: Result<Int>) {
                seen.add("${result.getOrNull()} ${local.get()}")
            }
        }
        val coroutine = UndispatchedCoroutine(element, uCont)
        // The continuation sees "coroutine" while it runs, and the thread local is "caller" again
        // after resumeWith returns.
        coroutine.resumeWith(Result.success(5))
        assertEquals(listOf("5 coroutine"), seen)
        assertEquals("caller", local.get())
    }

    @Test
    fun jobCancellationExceptionsCompareByMessageJobAndCause() {
        val job = Job()
        val cause = RuntimeException()
        // Equal message, cause and job give equal exceptions and hash codes. A different job, or a
        // null cause, makes them unequal.
        assertEquals(JobCancellationException("m", cause, job), JobCancellationException("m", cause, job))
        assertEquals(JobCancellationException("m", cause, job).hashCode(), JobCancellationException("m", cause, job).hashCode())
        assertNotEquals(JobCancellationException("m", cause, job), JobCancellationException("m", cause, Job()))
        assertNotEquals(JobCancellationException("m", null, job), JobCancellationException("m", cause, job))
    }
}
