package ai.cyrelio.analytics.taskqueue

/**
 * Runs DataHub's storage reads and writes, one task at a time.
 */
object SecondQueue : TaskQueue("SecondQueue") {
    @JvmStatic
    fun getInstance() = this
}
