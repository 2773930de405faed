package app.tasks

class TaskScheduler private constructor() {
    private val tasks = ArrayList<TaskSpec>()

    /** Adds [task], replacing a task of the same priority. */
    @Synchronized
    fun schedule(task: TaskSpec) {
        cancel(task.priority())
        tasks.add(task)
    }

    @Synchronized
    fun cancel(priority: Int) {
        tasks.removeAll { it.priority() == priority }
    }

    /**
     * The highest-priority task that should show now, or null. A task that does not repeat is
     * dropped when it is returned.
     */
    @Synchronized
    fun pendingTask(): TaskSpec? {
        val task = tasks.sortedByDescending { it.priority() }.firstOrNull { it.shouldShow() } ?: return null
        if (!task.isRepeating()) {
            tasks.remove(task)
        }
        return task
    }

    companion object {
        private val instance = TaskScheduler()

        fun getInstance(): TaskScheduler = instance
    }
}
