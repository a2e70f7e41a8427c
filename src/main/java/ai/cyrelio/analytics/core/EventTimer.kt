package ai.cyrelio.analytics.core

/**
 * One event timer on the elapsedRealtime clock. Its duration leaves out the spans it was paused.
 */
class EventTimer(private val startTime: Long) {
    var endTime = 0L
    var paused = false
        private set
    private var pauseTime = 0L
    private var pausedDuration = 0L

    fun pause(paused: Boolean, time: Long) {
        if (paused) {
            pauseTime = time
        } else {
            pausedDuration += time - pauseTime
        }
        this.paused = paused
    }

    // Ended while paused, the timer stops counting at the pause
    fun duration(): Long = (if (paused) pauseTime else endTime) - startTime - pausedDuration
}
