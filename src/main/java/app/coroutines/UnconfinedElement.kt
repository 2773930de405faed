package app.coroutines

import kotlin.coroutines.CoroutineContext

// Context marker that UndispatchedCoroutine adds to its context; it is its own key
public object UnconfinedElement : CoroutineContext.Element, CoroutineContext.Key<UnconfinedElement> {
    override val key: CoroutineContext.Key<*> get() = this
}
