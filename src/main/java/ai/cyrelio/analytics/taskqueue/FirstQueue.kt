package ai.cyrelio.analytics.taskqueue

/**
 * Runs SDK start, IDs and sessions (CyreLioManager), one task at a time.
 */
object FirstQueue : TaskQueue("FirstQueue") {
    @JvmStatic
    fun getInstance() = this
}
