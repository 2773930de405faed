package app.tasks

/**
 * A task that runs when the user unlocks the device, if it should show then.
 */
interface TaskSpec {
    fun isRepeating(): Boolean

    fun shouldShow(): Boolean

    fun scheduleDelayed()

    /** Tells tasks apart; the higher one runs first. */
    fun priority(): Int
}
