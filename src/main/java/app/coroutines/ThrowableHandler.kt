package app.coroutines

import app.coroutines.internal.ContextElement

/**
 * Base for handlers that are invoked with a [Throwable].
 */
public abstract class ThrowableHandler : ContextElement(), (Throwable) -> Unit {
    abstract fun handleException(exception: Throwable)
}
