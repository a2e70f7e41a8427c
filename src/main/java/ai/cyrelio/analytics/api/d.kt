package ai.cyrelio.analytics.api

import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.core.EventTimer
import ai.cyrelio.analytics.core.EventTimerManager
import android.os.SystemClock
import org.json.JSONObject

/**
 * The event timers behind DTAnalyticsUtils: a starts, e pauses, i resumes, and a with properties
 * ends a timer and tracks its event with "#duration", the ms it ran.
 */
class d {
    fun a(name: String) {
        EventTimerManager.get().startTimer(name, EventTimer(SystemClock.elapsedRealtime()))
    }

    fun e(name: String) {
        EventTimerManager.get().setTimerPaused(name, SystemClock.elapsedRealtime(), true)
    }

    fun i(name: String) {
        EventTimerManager.get().setTimerPaused(name, SystemClock.elapsedRealtime(), false)
    }

    fun a(name: String, properties: JSONObject) {
        EventTimerManager.get().endTimer(name, SystemClock.elapsedRealtime())
        val timer = EventTimerManager.get().getAndRemoveTimer(name) ?: return
        DTAnalytics.trackInternal(name, JSONObject(properties.toString()).put("#duration", timer.duration()))
    }
}
