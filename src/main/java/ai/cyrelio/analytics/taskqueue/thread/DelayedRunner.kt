package ai.cyrelio.analytics.taskqueue.thread

/***
 * Schedules the given function to be run after a given delay on the background thread of
 * [AndroidExecutor]
 * @param delay The delay in milliseconds before the function is executed
 * @param func The function to run
 */
fun postDelayed(delay: Long = 0, func: () -> Unit) {
    // Each call wraps the function in a new Runnable, which runs later on the shared background
    // thread.
    AndroidExecutor.post(Runnable(func), delay)
}

/***
 * Schedules the given Runnable instance to be run on the background thread of [AndroidExecutor]
 * @param runnable The Runnable instance to be executed
 * @param delay The delay in milliseconds before the Runnable is executed
 */
fun postDelayed(runnable: Runnable, delay: Long = 0) {
    AndroidExecutor.post(runnable, delay)
}

/**
 * Even with zero delay, the function is queued on the main looper rather than run inline.
 */
fun postToMainDelayed(delay: Long = 0, func:() -> Unit) {
    AndroidExecutor.postToMain(Runnable(func), delay)
}

fun postToMainDelayed(runnable: Runnable, delay: Long = 0) {
    AndroidExecutor.postToMain(runnable, delay)
}
