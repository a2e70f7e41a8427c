package ai.cyrelio.analytics.taskqueue

/**
 * Runs EventDataStore's uploads, one task at a time.
 */
object ThirdQueue : TaskQueue("ThirdQueue") {
    @JvmStatic
    fun getInstance() = this
}
