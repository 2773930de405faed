package app.coroutines

/**
 * A thread's event loop: tasks resumed unconfined while its unconfined loop runs wait in its
 * queue, in order, instead of nesting.
 */
public open class EventDispatcher {
    private var unconfinedUseCount = 0
    private val unconfinedQueue = ArrayDeque<DispatchedTask<*>>()

    public fun isUnconfinedLoopActive(): Boolean = unconfinedUseCount > 0

    public fun dispatchUnconfined(task: DispatchedTask<*>) {
        unconfinedQueue.addLast(task)
    }

    /**
     * Runs the next queued task; false when the queue is empty.
     */
    public fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }

    public fun incrementUseCount(unconfined: Boolean = false) {
        if (unconfined) unconfinedUseCount++
    }

    public fun decrementUseCount(unconfined: Boolean = false) {
        if (unconfined) unconfinedUseCount--
    }
}

/**
 * Each thread's own event loop.
 */
public object ThreadLocalEventLoop {
    private val loops = ThreadLocal.withInitial { EventDispatcher() }

    public val eventLoop: EventDispatcher
        get() = loops.get()
}
