package ai.cyrelio.analytics.utils

import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.EventDataStore
import ai.cyrelio.analytics.taskqueue.thread.postDelayed

/**
 * The repeating upload: flushes the stored events every flushInterval ms of the config (15 s when
 * it is not set).
 */
object LooperUtil {
    private const val DEFAULT_INTERVAL = 15000L

    private val upload: Runnable = object : Runnable {
        override fun run() {
            EventDataStore.instance?.flush()
            val interval = SdkConfig.current().flushInterval.toLong()
            postDelayed(this, if (interval > 0) interval else DEFAULT_INTERVAL)
        }
    }

    fun start(delay: Long) {
        postDelayed(upload, delay)
    }
}
