/*
 * Defines a cancellation exception that carries the cancelled job, with copying and stack traces
 * only in debug mode. Equality compares message, job and cause, and hashCode combines those same
 * three values.
 */
package app.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CopyableThrowable
import kotlinx.coroutines.Job

/**
 * [CancellationException] that carries the cancelled [job].
 */
public class JobCancellationException(
    message: String,
    cause: Throwable?,
    @JvmField @Transient public val job: Job
) : CancellationException(message), CopyableThrowable<JobCancellationException> {
    init {
        // The cause goes through initCause because the superclass constructor here takes only a
        // message.
        if (cause != null) initCause(cause)
    }

    override fun createCopy(): JobCancellationException? {
        // Outside debug mode no copy is made; in debug mode the copy keeps this exception as its
        // cause.
        if (!debugEnabled()) return null
        return JobCancellationException(message!!, this, job)
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException && other.message == message && other.job == job && other.cause == cause

    override fun hashCode(): Int = (message!!.hashCode() * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun toString(): String = "${super.toString()}; job=$job"

    /**
     * Outside debug mode the trace is left empty and super.fillInStackTrace is never called, so no
     * trace is captured.
     */
    override fun fillInStackTrace(): Throwable {
        return if (debugEnabled()) super.fillInStackTrace()
        else {
            stackTrace = emptyArray()
            this
        }
    }
}
