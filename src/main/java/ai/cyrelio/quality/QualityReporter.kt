package ai.cyrelio.quality

import android.util.Log

/**
 * Reports the SDK's own faults (queue stalls, a backlog of unsent events, failed ID reads) to the
 * log under the tag "CyreLioQuality".
 */
class QualityReporter private constructor() {

    companion object {
        const val TAG = "CyreLioQuality"
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { QualityReporter() }

        @JvmStatic
        fun getInstance() = lazyInstance.value
    }

    @JvmOverloads
    fun report(code: Int, msg: String?, extra: String = "") {
        log(code, msg, extra, Log.WARN)
    }

    /**
     * level is an android.util.Log priority.
     */
    fun log(code: Int, data: String?, msg: String, level: Int) {
        Log.println(level, TAG, "$code $msg ${data ?: ""}".trim())
    }
}
