package app.coroutines

/**
 * A result paired with the handler to invoke when it is cancelled.
 */
public data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
