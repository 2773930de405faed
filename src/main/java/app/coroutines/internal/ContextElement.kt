package app.coroutines.internal

import kotlin.coroutines.CoroutineContext

/**
 * A context element of this library, found in a context as `context[ContextElement]`.
 */
public abstract class ContextElement : CoroutineContext.Element {
    override val key: CoroutineContext.Key<*> get() = Key

    public companion object Key : CoroutineContext.Key<ContextElement>
}
