package ai.cyrelio.analytics.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the asynchronous requests of HttpRequest, each on a pooled background thread.
 */
object NetworkExecutor {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }
}
