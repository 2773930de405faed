package app.coroutines.scheduling

/**
 * Told when a task that ran in it has finished.
 */
public interface TaskContext {
    public fun afterTask()
}

/**
 * The context of a task that needs nothing done after it.
 */
public object NonBlockingContext : TaskContext {
    override fun afterTask() {}
}

/**
 * A runnable unit of work and the context it runs in.
 */
public abstract class Task : Runnable {
    @JvmField
    public var taskContext: TaskContext = NonBlockingContext
}
