package ai.cyrelio.analytics.taskqueue.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

/**
 * Schedules work on a dedicated background [HandlerThread] or on the main thread.
 */
object AndroidExecutor {
    /**
     * Lazy, so the thread starts only when the first task is posted or on warmUp. The default lazy
     * is synchronized, so only one thread is ever created.
     */
    private val handlerThread: HandlerThread by lazy {
        // Just below the default priority
        HandlerThread("Android-Executor", Process.THREAD_PRIORITY_LESS_FAVORABLE).apply {
            start()
        }
    }

    private val backgroundHandler: Handler by lazy {
        // Bound to the background thread's looper, so every posted task runs there one at a time
        // in order.
        Handler(handlerThread.looper)
    }

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Runs the given task on the background thread after the given delay in milliseconds.
     */
    fun post(runnable: Runnable, delay: Long = 0L) {
        backgroundHandler.postDelayed(runnable, delay)
    }

    fun postToMain(runnable: Runnable, delay: Long = 0L) {
        mainHandler.postDelayed(runnable, delay)
    }

    /**
     * Starts the background thread ahead of the first posted task.
     */
    fun warmUp() {
        // Triggers the lazy initialization of backgroundHandler, which initializes the
        // background thread in the process.
        backgroundHandler.toString()
    }
}
