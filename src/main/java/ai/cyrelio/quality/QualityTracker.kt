package ai.cyrelio.quality

import ai.cyrelio.analytics.utils.LogUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Times the SDK's slow steps: an *END action logs the milliseconds since the latest *BEGIN of the
 * same name.
 */
object QualityTracker {
    private val beginTimes = ConcurrentHashMap<QualityAction, Long>()

    fun track(action: QualityAction, time: Long) {
        if (!action.name.endsWith("END")) {
            beginTimes[action] = time
            return
        }
        beginTimes[QualityAction.valueOf(action.name.removeSuffix("END") + "BEGIN")]?.let {
            LogUtils.d(QualityReporter.TAG, "${action.name} after ${time - it} ms")
        }
    }
}
