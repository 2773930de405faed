package app.coroutines.internal

import kotlinx.coroutines.CopyableThrowable
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Returned by updateThreadContext when the context has no thread context element.
 */
@JvmField
public val NO_THREAD_ELEMENTS: Any = Any()

internal fun threadContextElements(context: CoroutineContext): Int =
    context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

@Suppress("UNCHECKED_CAST")
private fun elementsOf(context: CoroutineContext): List<ThreadContextElement<Any?>> =
    context.fold(ArrayList()) { list, element ->
        if (element is ThreadContextElement<*>) list.add(element as ThreadContextElement<Any?>)
        list
    }

/**
 * Sets each thread context element of [context] on the current thread and returns their old
 * values, or NO_THREAD_ELEMENTS when there are none. [countOrElement] is the element count when
 * known (0 skips the walk), or null.
 */
public fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    if (countOrElement == 0) return NO_THREAD_ELEMENTS
    val elements = elementsOf(context)
    if (elements.isEmpty()) return NO_THREAD_ELEMENTS
    return elements.map { it.updateThreadContext(context) }
}

/**
 * Gives each element back the value that updateThreadContext returned for it, last set first.
 */
public fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    val oldValues = oldState as List<*>
    val elements = elementsOf(context)
    for (i in elements.indices.reversed()) {
        elements[i].restoreThreadContext(context, oldValues[i])
    }
}

/**
 * Returns a copy of [exception] whose stack trace starts with the frames of [continuation], or
 * the exception itself when it can't be copied.
 */
public fun <E : Throwable> recoverFromStackFrame(exception: E, continuation: CoroutineStackFrame): E {
    @Suppress("UNCHECKED_CAST")
    val copy = (exception as? CopyableThrowable<*>)?.createCopy() as E? ?: return exception
    val frames = generateSequence(continuation) { it.callerFrame }.mapNotNull { it.getStackTraceElement() }.toList()
    copy.stackTrace = (frames + copy.stackTrace).toTypedArray()
    return copy
}
